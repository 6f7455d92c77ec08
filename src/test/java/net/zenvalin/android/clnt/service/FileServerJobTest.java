package net.zenvalin.android.clnt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;

import net.zenvalin.android.client.view.SFLLoginActivity;
import net.zenvalin.android.client.view.ZenvaLinActivity;
import net.zenvalin.android.clnt.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppHost;
import start.Peer;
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
    private Peer peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null)
            peer.close();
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

        // a peer of the same account: key, seed, login, a cross key for the phone, then the phone
        // through the broker
        peer = new Peer(servers.accountPort, "alice", "secret1");
        peer.connect(servers.brokerPort, upid);
        assertEquals("[photos, a.txt]", peer.list(folder.getAbsolutePath()));
    }
}
