package net.zenvalin.android.clnt.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.WaitSendInfo;
import net.zenvalin.android.client.view.SFLLoginActivity;
import net.zenvalin.android.client.view.ZenvaLinActivity;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.client.common.CommandType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import start.AppHost;
import standin.PcDevice;
import standin.StandIns;

/**
 * The transfer queues: once the device list has started SFLBGService, a download from the user's
 * PC is queued, a queue worker runs it, the file arrives and its job record ends in success.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferQueueJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StandIns servers = new StandIns();
    private PcDevice pc;

    @After
    public void tearDown() throws Exception {
        if (pc != null)
            pc.stop();
        servers.stop();
    }

    @Test
    public void queuedDownloadArrives() throws Exception {
        File root = tmp.newFolder("pc");
        Files.write(new File(root, "notes.txt").toPath(), "hello from the pc\n".getBytes(StandardCharsets.UTF_8));
        servers.start(0, 0);
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        pc = new PcDevice("127.0.0.1", servers.accountPort, "alice", "secret1", "alice-pc", root);
        pc.start();
        System.setProperty("zenvalin.acenter.host", "127.0.0.1");
        System.setProperty("zenvalin.acenter.port", String.valueOf(servers.accountPort));
        AppHost host = new AppHost();
        // the phone is on Wi-Fi alone
        ShadowConnectivityManager cm = Shadows.shadowOf(
                (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Activity entry = Robolectric.buildActivity(ZenvaLinActivity.class).setup().get();
        SFLLoginActivity login = (SFLLoginActivity) host.open(host.nextScreen(entry, 5000));
        ((EditText) login.findViewById(R.id.sfllogin_idedit)).setText("alice");
        ((EditText) login.findViewById(R.id.sfllogin_pwedit)).setText("secret1");
        login.findViewById(R.id.sfllogin_loginbtn).performClick();
        host.open(host.nextScreen(login, 5000));
        host.run(1000);

        File dest = new File(tmp.newFolder("phone"), "notes.txt");
        TransferTask task = new TransferTask((ZenvaLinApplication) RuntimeEnvironment.getApplication(), "alice-pc",
                pc.getUpid(), "/notes.txt", "alice", "", "", dest.getAbsolutePath(), "alice", CommandType.GET);
        task.start();
        for (int t = 0; t < 100 && !(dest.exists() && dest.length() == 18); t++)
            host.run(100);
        assertTrue("the file arrives", dest.exists());
        assertEquals("hello from the pc\n", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));

        // the task stores the job's result once the file is written
        WaitSendInfo record = DownloadManager.getInstance().newRecord();
        for (int t = 0; t < 50; t++) {
            assertEquals(ResultCode.MRET_SUCCESS, DownloadManager.getInstance().loadRecord((short) task.taskId, record));
            if (ResultCode.MRET_PENDING != record.getLastResult())
                break;
            host.run(100);
        }
        assertEquals(ResultCode.MRET_SUCCESS, record.getLastResult());
    }
}
