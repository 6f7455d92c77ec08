package net.zenvalin.android.client.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.RunningApp;
import standin.Accounts;
import standin.PcDevice;

/**
 * A file message between users: alice sends two files of her PC to bob from this phone and logs
 * out; bob logs in, the fetched message opens its notice and its list, and its Save brings the
 * files from alice's PC through the broker into the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class RecvMsgJobTest extends RunningApp {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PcDevice pc;

    @Before
    public void addUsers() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice Moor", "");
        servers.accounts.addUser("bob", "secret2", "Bob Lane", "");
    }

    @After
    public void stopPc() {
        if (pc != null)
            pc.stop();
    }

    @Test
    public void bobSeesAlicesMessageAndSavesItsFilesFromHerPc() throws Exception {
        File trip = new File(tmp.newFolder("pc"), "trip");
        trip.mkdir();
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        Files.write(new File(trip, "garden.png").toPath(), photo);
        Files.write(new File(trip, "map.txt").toPath(), "the way in".getBytes("UTF-8"));
        pc = new PcDevice("127.0.0.1", servers.accountPort, "alice", "secret1", "alice-pc", trip.getParentFile());
        pc.start();
        onWifi();
        Accounts.Device phone = servers.accounts.device("bob",
                AppPrefs.getDeviceId(RuntimeEnvironment.getApplication(), "bob"), "phone");

        // alice, on this phone: her PC's folder, both files, send to bob; then she logs out
        SFLUserDevListActivity home = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1500);
        SFLPTPFSFileListActivity files = pcFiles(home, "alice-pc");
        ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);
        list.getOnItemClickListener().onItemClick(list, null, row(list, "trip"), 0);
        host.run(1500);
        SendFileJobTest.send(host, files, "bob", "our walk", "garden.png", "map.txt");
        for (int i = 0; i < 100 && servers.accounts.messagesFor(phone.upid).isEmpty(); i++)
            host.run(100);
        assertEquals(1, servers.accounts.messagesFor(phone.upid).size());
        ListView drawer = (ListView) home.findViewById(R.id.sfluserdevlist_slidemenulist);
        drawer.performItemClick(null, 5, 5);
        assertEquals(home.getString(R.string.logout_confirm_msg), AccountJobTest.alert(host, home, 1000));
        AccountJobTest.press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(host.nextScreen(home, 15000));

        // bob logs in: the fetched message opens its notice, the notice the list
        Activity devList = host.logIn("bob", "secret2");
        Intent notice = host.nextScreen(devList, 15000);
        assertEquals(SFLRecvMsgNotiActivity.class.getName(), notice.getComponent().getClassName());
        Intent next = host.nextScreen(host.open(notice), 3000);
        assertEquals(SFLRecvMsgListActivity.class.getName(), next.getComponent().getClassName());
        SFLRecvMsgListActivity messages = (SFLRecvMsgListActivity) host.open(next);
        host.run(2000);
        assertEquals(1, messages.adapter.getCount());
        View row = messages.adapter.getView(0, null, messages.historyList);
        assertEquals("From Alice Moor (alice)", ((TextView) row.findViewById(R.id.sflrecvmsglistcell_sender)).getText().toString());
        assertEquals("garden.png, 2 items", ((TextView) row.findViewById(R.id.sflrecvmsglistcell_file)).getText().toString());
        assertTrue(texts(row), texts(row).contains("|6 days 23 h|"));

        // Save: the files come from alice's PC into the phone
        messages.historyList.performItemClick(row, 0, 0);
        row = messages.adapter.getView(0, null, messages.historyList);
        row.findViewById(R.id.sflrecvmsglistcell_savebtn).performClick();
        File photoGot = new File(messages.getStoragePath(), "garden.png");
        File mapGot = new File(messages.getStoragePath(), "map.txt");
        try {
            for (int i = 0; i < 60 && !(photoGot.isFile() && mapGot.isFile()); i++)
                host.run(250);
            assertArrayEquals(photo, Files.readAllBytes(photoGot.toPath()));
            assertEquals("the way in", new String(Files.readAllBytes(mapGot.toPath()), "UTF-8"));
        } finally {
            photoGot.delete();
            mapGot.delete();
        }
        row = messages.adapter.getView(0, null, messages.historyList);
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.sflrecvmsglistcell_msgstatus)).getText().toString());
    }
}
