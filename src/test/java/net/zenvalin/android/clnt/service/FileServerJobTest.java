package net.zenvalin.android.clnt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.view.SFLLoginActivity;
import net.zenvalin.android.client.view.ZenvaLinActivity;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.DeviceQueryRequest;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.ListDirCommand;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.store.SortOrder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppHost;
import standin.Accounts;
import standin.StandIns;

/**
 * The phone's file server: after the user logs in from the launcher, SFLFileSvrService registers
 * the phone at the broker, and a peer of the same account reaches it there (cross key, login) and
 * lists a folder of the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class FileServerJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StandIns servers = new StandIns();
    private TransferChannel acenter;
    private FileTransferChannel peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null)
            peer.close();
        if (acenter != null)
            acenter.release();
        servers.stop();
    }

    @Test
    public void peerListsPhoneFolderThroughBroker() throws Exception {
        servers.start(0, 0);
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        System.setProperty("zenvalin.acenter.host", "127.0.0.1");
        System.setProperty("zenvalin.acenter.port", String.valueOf(servers.accountPort));
        AppHost host = new AppHost();

        // log in from the launcher; the app starts its file server
        Activity entry = Robolectric.buildActivity(ZenvaLinActivity.class).setup().get();
        SFLLoginActivity login = (SFLLoginActivity) host.open(host.nextScreen(entry, 5000));
        ((EditText) login.findViewById(R.id.sfllogin_idedit)).setText("alice");
        ((EditText) login.findViewById(R.id.sfllogin_pwedit)).setText("secret1");
        login.findViewById(R.id.sfllogin_loginbtn).performClick();
        assertNotNull(host.nextScreen(login, 5000));

        // a push "wakeup:" starts the file server
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(RuntimeEnvironment.getApplication().getPackageName());
        push.putExtra("message", "wakeup:");
        RuntimeEnvironment.getApplication().sendBroadcast(push);

        String upid = null;
        for (int t = 0; t < 100 && upid == null; t++) {
            host.run(100);
            for (Accounts.Device d : servers.accounts.devicesOf("alice"))
                if (servers.broker.isRegistered(d.upid))
                    upid = d.upid;
        }
        assertNotNull("the phone registers at the broker", upid);
        host.run(1500);

        File folder = tmp.newFolder("phone");
        new File(folder, "photos").mkdir();
        new File(folder, "a.txt").createNewFile();

        // a peer of the same account: key, seed, login, a cross key for the phone
        acenter = new TransferChannel();
        acenter.setRemoteAddress("127.0.0.1", servers.accountPort);
        CancellableRequest cmd = new EncKeyRequest(acenter, "alice");
        cmd.execute();
        String key = new String(TextUtil.fromHexString(
                TextUtil.cryptTextWithKey(((PasswordKeyResponse) cmd.getResponse()).getEncKey(), "secret1", false)));
        cmd = new SeedRequest(acenter);
        cmd.execute();
        cmd = new LoginCommand(acenter, "alice", "secret1", key, null, ((ValueResponse) cmd.getResponse()).getStrValue());
        cmd.execute();
        cmd = new DeviceQueryRequest(acenter, "alice", upid, true);
        cmd.execute();
        PasswordKeyResponse cross = (PasswordKeyResponse) cmd.getResponse();
        String crossKey = new String(TextUtil.fromHexString(TextUtil.cryptTextWithKey(cross.getEncryptedKey(), key, false)));

        // the phone through the broker
        peer = FileTransferChannel.create("127.0.0.1", servers.brokerPort, upid, null, new ResultHolder());
        assertNotNull(peer);
        cmd = new CrossKeyConnect(peer, acenter, crossKey, cross.getKeyIndex());
        cmd.execute();
        peer.setSessionKey(cross.getServerKey());
        Login peerLogin = new Login(peer, "alice", key, "secret1", null, true, acenter);
        peerLogin.setSuperUser(true);
        peerLogin.setVerifyReply(true);
        peerLogin.execute();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), ((AppStatusResponse) peerLogin.getResponse()).getResCode());

        cmd = new ListDirCommand(peer, folder.getAbsolutePath(), 0, -1, SortOrder.SortByName, true, false);
        cmd.execute();
        DirectoryListResponse list = (DirectoryListResponse) cmd.getResponse();
        assertEquals(ResultCode.MRET_SUCCESS.getCode(), list.getResCode());
        List<String> names = new ArrayList<>();
        for (Object e : list.getList())
            names.add(((DirectoryEntryResponse) e).getDispName());
        assertEquals("[photos, a.txt]", names.toString());
    }
}
