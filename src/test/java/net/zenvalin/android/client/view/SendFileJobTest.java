package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import net.zenvalin.android.clnt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import start.RunningApp;
import standin.Accounts;

/**
 * Send a phone file to a user: the phone's file list, its send button, the send screen, the
 * pick-user screen's search and pick, then send; the user's device gets the file message, and
 * job history shows the job, stops and resumes it and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFileJobTest extends RunningApp {

    @Before
    public void addUsers() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        servers.accounts.addUser("bob", "secret2", "Bob", "");
    }

    private Accounts.Device bobPhone;

    /** Sends note.txt from the phone to bob, as the user does, and returns the device list. */
    private SFLUserDevListActivity sendNoteToBob() throws Exception {
        bobPhone = servers.accounts.device("bob", "bob-phone", "phone");
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "note.txt"))) {
            out.write("hello bob".getBytes("UTF-8"));
        }

        SFLUserDevListActivity devList = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1500);
        SFLLocalFSFileListActivity files = phoneFiles(devList, root);

        // a long press selects the file, the send button opens the send screen
        ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);
        int at = row(list, "note.txt");
        assertTrue("the phone's file list shows the file", at >= 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        files.findViewById(R.id.sflfilelist_multisendbtn).performClick();
        Intent next = host.nextScreen(files, 3000);
        assertEquals(SFLSendFileActivity.class.getName(), next.getComponent().getClassName());
        SFLSendFileActivity send = (SFLSendFileActivity) host.open(next);

        // add: search bob on the pick-user screen and pick him
        send.onAddBtnClick(null);
        Intent pickIntent = host.nextScreen(send, 3000);
        SFLPickUserActivity pick = (SFLPickUserActivity) host.open(pickIntent);
        ((EditText) pick.findViewById(R.id.shareadd_querykeywordedit)).setText("bob");
        pick.onQueryBtnClick(null);
        host.run(2000);
        ListView users = (ListView) pick.findViewById(R.id.shareadd_userlist);
        assertEquals(1, users.getAdapter().getCount());
        users.getOnItemLongClickListener().onItemLongClick(users, null, 0, 0);
        assertTrue(pick.isFinishing());
        Shadows.shadowOf(send).receiveResult(pickIntent, Shadows.shadowOf(pick).getResultCode(),
                Shadows.shadowOf(pick).getResultIntent());

        ((EditText) send.findViewById(R.id.sendfile_message)).setText("for you");
        send.onSendFileBtnClick(null);
        for (int i = 0; i < 100 && servers.accounts.messagesFor(bobPhone.upid).isEmpty(); i++)
            host.run(100);
        return devList;
    }

    @Test
    public void aPickedUserGetsTheFileMessage() throws Exception {
        sendNoteToBob();
        assertEquals(1, servers.accounts.messagesFor(bobPhone.upid).size());
        String message = servers.accounts.messagesFor(bobPhone.upid).get(0).text;
        assertTrue(message, message.contains("note.txt") && message.contains("for you"));
    }

    @Test
    public void theJobShowsInHistoryWithItsRecipientsAndGoesOnDelete() throws Exception {
        servers.accounts.device("bob", "bob-tablet", "phone");
        SFLUserDevListActivity devList = sendNoteToBob();
        devList.onManagementBtnClick(null);
        SFLJobHistoryActivity history = (SFLJobHistoryActivity) host.open(host.nextScreen(devList, 3000));
        host.run(1500);
        ListView jobs = (ListView) history.findViewById(R.id.sfljobhistory_historylist);
        assertEquals(1, jobs.getAdapter().getCount());
        android.view.View job = jobs.getAdapter().getView(0, null, jobs);
        assertTrue(texts(job), texts(job).contains("To:bob"));
        // a tap opens the row's details and its buttons
        jobs.performItemClick(job, 0, 0);
        host.run(300);
        job = jobs.getAdapter().getView(0, null, jobs);

        // details: the sub-jobs of the send, one per recipient device
        job.findViewById(R.id.sfljobhistorylistcell_detailsbtn).performClick();
        Intent details = host.nextScreen(history, 3000);
        assertEquals(SFLSubJobHistoryActivity.class.getName(), details.getComponent().getClassName());
        SFLSubJobHistoryActivity subJobs = (SFLSubJobHistoryActivity) host.open(details);
        host.run(1500);
        ListView rows = (ListView) subJobs.findViewById(R.id.sfljobhistory_historylist);
        assertEquals(2, rows.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            String recipient = texts(rows.getAdapter().getView(i, null, rows));
            assertTrue(recipient, recipient.startsWith("Recipient device bob|") && recipient.contains("|Waiting for transfer|"));
        }

        // stop, then resume: the files stop and start waiting for bob
        for (String next : new String[] {"Resume", "Stop"}) {
            jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.sfljobhistorylistcell_cancelbtn).performClick();
            host.run(1500);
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
