package net.zenvalin.android.client.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileMessage;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.DownloadTask;
import net.zenvalin.android.clnt.command.FileSearch;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.response.BaseResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import start.AppHost;
import start.Peer;
import start.RunningApp;
import standin.Accounts;

/**
 * Send a phone file to a user: the phone's file list, its send button, the send screen, the
 * pick-user screen's search and pick, then send; the user's device gets the file message and
 * with the wait it names fetches the files from the phone, and job history shows the job, its
 * recipients' rows, stops and resumes it and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFileJobTest extends RunningApp {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void addUsers() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        servers.accounts.addUser("bob", "secret2", "Bob", "");
    }

    private Accounts.Device bobPhone;

    /** Sends note.txt from the phone to bob, as the user does, and returns the device list. */
    private SFLUserDevListActivity sendNoteToBob() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "note.txt"))) {
            out.write("hello bob".getBytes("UTF-8"));
        }
        return sendToBob(root, "note.txt");
    }

    /** Sends the named files of folder from the phone to bob, as the user does; returns the device list. */
    private SFLUserDevListActivity sendToBob(File folder, String... names) throws Exception {
        bobPhone = servers.accounts.device("bob", "bob-phone", "phone");
        SFLUserDevListActivity devList = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1500);
        send(host, phoneFiles(devList, folder), "bob", "for you", names);
        for (int i = 0; i < 100 && servers.accounts.messagesFor(bobPhone.upid).isEmpty(); i++)
            host.run(100);
        return devList;
    }

    /**
     * In the file list files: a long press selects the first name, a tap each other one; the send
     * button opens the send screen, whose add opens the pick-user screen: its search for user and
     * the pick; then the note and send.
     */
    static void send(AppHost host, Activity files, String user, String note, String... names) throws Exception {
        ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);
        for (String name : names) {
            int at = row(list, name);
            assertTrue("the file list shows " + name, at >= 0);
            if (name.equals(names[0]))
                list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
            else
                list.getOnItemClickListener().onItemClick(list, null, at, at);
        }
        files.findViewById(R.id.sflfilelist_multisendbtn).performClick();
        Intent next = host.nextScreen(files, 3000);
        assertEquals(SFLSendFileActivity.class.getName(), next.getComponent().getClassName());
        SFLSendFileActivity send = (SFLSendFileActivity) host.open(next);

        send.onAddBtnClick(null);
        Intent pickIntent = host.nextScreen(send, 3000);
        SFLPickUserActivity pick = (SFLPickUserActivity) host.open(pickIntent);
        ((EditText) pick.findViewById(R.id.shareadd_querykeywordedit)).setText(user);
        pick.onQueryBtnClick(null);
        host.run(2000);
        ListView users = (ListView) pick.findViewById(R.id.shareadd_userlist);
        assertEquals(1, users.getAdapter().getCount());
        users.getOnItemLongClickListener().onItemLongClick(users, null, 0, 0);
        assertTrue(pick.isFinishing());
        Shadows.shadowOf(send).receiveResult(pickIntent, Shadows.shadowOf(pick).getResultCode(),
                Shadows.shadowOf(pick).getResultIntent());

        ((EditText) send.findViewById(R.id.sendfile_message)).setText(note);
        send.onSendFileBtnClick(null);
    }

    @Test
    public void aPickedUserGetsTheFileMessage() throws Exception {
        sendNoteToBob();
        assertEquals(1, servers.accounts.messagesFor(bobPhone.upid).size());
        String message = servers.accounts.messagesFor(bobPhone.upid).get(0).text;
        assertTrue(message, message.contains("note.txt") && message.contains("for you"));
    }

    /** The home screen's job history, its job row tapped open. */
    private ListView jobs(SFLUserDevListActivity devList) throws Exception {
        devList.onManagementBtnClick(null);
        history = (SFLJobHistoryActivity) host.open(host.nextScreen(devList, 3000));
        host.run(1500);
        ListView jobs = (ListView) history.findViewById(R.id.sfljobhistory_historylist);
        assertEquals(1, jobs.getAdapter().getCount());
        android.view.View job = jobs.getAdapter().getView(0, null, jobs);
        assertTrue(texts(job), texts(job).contains("To:bob"));
        jobs.performItemClick(job, 0, 0);
        host.run(300);
        return jobs;
    }

    private SFLJobHistoryActivity history;

    /** The job row's details: the sub-jobs of the send, one per recipient device. */
    private ListView subJobs(ListView jobs) throws Exception {
        jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.sfljobhistorylistcell_detailsbtn).performClick();
        Intent details = host.nextScreen(history, 3000);
        assertEquals(SFLSubJobHistoryActivity.class.getName(), details.getComponent().getClassName());
        SFLSubJobHistoryActivity subJobs = (SFLSubJobHistoryActivity) host.open(details);
        host.run(1500);
        return (ListView) subJobs.findViewById(R.id.sfljobhistory_historylist);
    }

    /** The job row's stop (or resume) button. */
    private void stopOrResume(ListView jobs) throws Exception {
        jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.sfljobhistorylistcell_cancelbtn).performClick();
        host.run(1500);
    }

    @Test
    public void aFriendsDeviceFetchesTheSentFilesUnderTheWaitItsMessageNames() throws Exception {
        servers.accounts.addUser("carol", "secret3", "Carol", "");
        File trip = new File(Environment.getExternalStorageDirectory(), "trip");
        trip.mkdirs();
        byte[] photo = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0, 7, 13};
        Files.write(new File(trip, "garden.jpg").toPath(), photo);
        Files.write(new File(trip, "map.txt").toPath(), "the map".getBytes("UTF-8"));
        Files.write(new File(trip, "diary.txt").toPath(), "not sent".getBytes("UTF-8"));
        servers.accounts.device("bob", "bob-tablet", "phone");
        ListView jobs = jobs(sendToBob(trip, "garden.jpg", "map.txt"));
        ListView rows = subJobs(jobs);
        assertEquals(2, rows.getAdapter().getCount());
        for (int i = 0; i < 2; i++)
            assertTrue(texts(rows.getAdapter().getView(i, null, rows)), texts(rows.getAdapter().getView(i, null, rows)).contains("|Waiting for transfer|"));

        // bob's phone reads the message it got, lists the folder it names and fetches the files
        FileMessage message = new FileMessage();
        assertEquals(ResultCode.MRET_SUCCESS, message.processInput(servers.accounts.messagesFor(bobPhone.upid).get(0).text, false));
        Peer bobs = new Peer(servers.accountPort, "bob", "secret2");
        assertEquals(ResultCode.MRET_SUCCESS, bobs.connect(servers.brokerPort, message.filePath, message.fileNumber, message.modifiedTime));
        assertEquals("[garden.jpg, map.txt]", bobs.list(message.decodedName));
        bobs.close();
        File got = tmp.newFolder("bob");
        assertEquals(ResultCode.MRET_SUCCESS, fetch("bob", "secret2", message, "garden.jpg", got));
        assertEquals(ResultCode.MRET_SUCCESS, fetch("bob", "secret2", message, "map.txt", got));
        assertArrayEquals(photo, Files.readAllBytes(new File(got, "garden.jpg").toPath()));
        assertEquals("the map", new String(Files.readAllBytes(new File(got, "map.txt").toPath()), "UTF-8"));

        // the phone learns of it: the row of bob's phone (the rows follow the sub-jobs, the message
        // names its own) is done, his tablet's still waits
        int phone = message.fileAttribute - 1;
        for (int i = 0; i < 180 && !texts(rows.getAdapter().getView(phone, null, rows)).contains("|Done|"); i++)
            host.run(250);
        String phoneRow = texts(rows.getAdapter().getView(phone, null, rows));
        String tabletRow = texts(rows.getAdapter().getView(1 - phone, null, rows));
        assertTrue(phoneRow, phoneRow.contains("|Done|") && phoneRow.contains("|Done: 2||Total: 2|"));
        assertTrue(tabletRow, tabletRow.contains("|Waiting for transfer|"));

        // no other user reads them, nor bob once the send is stopped
        assertEquals(ResultCode.MRET_ERR_PERMISSION_FOR_SRC, fetch("carol", "secret3", message, "map.txt", tmp.newFolder("carol")));
        stopOrResume(jobs);
        assertEquals(ResultCode.MRET_ERR_PERMISSION_FOR_SRC, fetch("bob", "secret2", message, "map.txt", tmp.newFolder("again")));
    }

    @Test
    public void aSearchOfTheRecipientFindsOnlyTheSentFiles() throws Exception {
        File trip = new File(Environment.getExternalStorageDirectory(), "trip");
        trip.mkdirs();
        Files.write(new File(trip, "map.txt").toPath(), "the map".getBytes("UTF-8"));
        Files.write(new File(trip, "diary.txt").toPath(), "not sent".getBytes("UTF-8"));
        sendToBob(trip, "map.txt");
        FileMessage message = new FileMessage();
        assertEquals(ResultCode.MRET_SUCCESS, message.processInput(servers.accounts.messagesFor(bobPhone.upid).get(0).text, false));
        Peer bobs = new Peer(servers.accountPort, "bob", "secret2");
        assertEquals(ResultCode.MRET_SUCCESS, bobs.connect(servers.brokerPort, message.filePath, message.fileNumber, message.modifiedTime));
        final List<String> found = new ArrayList<>();
        FileSearch search = new FileSearch(bobs.device, 100, "txt", message.decodedName);
        search.setListener(filter -> {
            if (ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse) filter).getResCode())
                for (Object e : ((DirectoryListResponse) filter).getList())
                    found.add(((DirectoryEntryResponse) e).getDispName());
            return ResultCode.MRET_SUCCESS;
        });
        search.execute();
        bobs.close();
        assertEquals("[map.txt]", found.toString());
    }

    /**
     * user's device: logs in to the sending device for the wait its message names and gets name
     * of the message's folder into folder; the result of the login, or else of the get.
     */
    private ResultCode fetch(String user, String password, FileMessage message, String name, File folder) {
        Peer peer = new Peer(servers.accountPort, user, password);
        try {
            ResultCode rc = peer.connect(servers.brokerPort, message.filePath, message.fileNumber, message.modifiedTime);
            if (ResultCode.MRET_SUCCESS != rc)
                return rc;
            DownloadTask get = new DownloadTask(peer.device, new File(message.decodedName, name).getPath(),
                    new File(folder, name), false, 0, null, 0, 0, null);
            get.setWaitId(message.fileNumber, message.fileAttribute);
            get.execute();
            return ResultCode.fromCode(((BaseResponse) get.getResponse()).getResCode());
        } finally {
            peer.close();
        }
    }

    /** A send to more recipient devices than a page holds: its details open at the last row, loaded. */
    @Test
    public void manyRecipientsOpenAtTheLastRow() throws Exception {
        for (int i = 0; i < 55; i++)
            servers.accounts.device("bob", "bob-tab" + i, "phone");
        ListView rows = subJobs(jobs(sendNoteToBob()));
        assertEquals(56, rows.getAdapter().getCount());
        assertEquals(55, rows.getSelectedItemPosition());
        String last = texts(rows.getAdapter().getView(55, null, rows));
        assertTrue(last, last.startsWith("Recipient device bob|"));
    }

    @Test
    public void theJobShowsInHistoryWithItsRecipientsAndGoesOnDelete() throws Exception {
        servers.accounts.device("bob", "bob-tablet", "phone");
        ListView jobs = jobs(sendNoteToBob());
        ListView rows = subJobs(jobs);
        assertEquals(2, rows.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            String recipient = texts(rows.getAdapter().getView(i, null, rows));
            assertTrue(recipient, recipient.startsWith("Recipient device bob|") && recipient.contains("|Waiting for transfer|"));
        }

        // stop, then resume: the files stop and start waiting for bob
        android.view.View job = null;
        for (String next : new String[] {"Resume", "Stop"}) {
            stopOrResume(jobs);
            job = jobs.getAdapter().getView(0, null, jobs);
            assertEquals(next, ((android.widget.TextView) job.findViewById(R.id.sfljobhistorylistcell_cancelbtn)).getText().toString());
        }

        // delete: the row goes
        job.findViewById(R.id.sfljobhistorylistcell_removebtn).performClick();
        host.run(300);
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (confirm instanceof android.app.AlertDialog && confirm.isShowing())
            ((android.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1500);
        assertEquals(0, jobs.getAdapter().getCount());
    }
}
