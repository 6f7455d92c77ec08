package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.zenvalin.android.client.common.FileCacheManager;
import net.zenvalin.android.clnt.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import start.RunningApp;

/**
 * Share a phone folder with a friend: the folder's menu, the share screen, the pick-user screen's
 * search and the permission dialog; the share screen then lists the friend.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFolderJobTest extends RunningApp {

    @Before
    public void addUsers() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        servers.accounts.addUser("bob", "secret2", "Bob", "");
    }

    @Test
    public void aFriendPickedWithPermissionsIsListed() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "trip").mkdirs();

        SFLUserDevListActivity devList = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1500);
        SFLLocalFSFileListActivity files = phoneFiles(devList, root);
        ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);

        // the folder's menu button, then "share folder"
        rowMenu(list, "trip", files.getString(R.string.foldershare));
        Intent next = host.nextScreen(files, 3000);
        assertEquals(SFLShareActivity.class.getName(), next.getComponent().getClassName());
        SFLShareActivity shares = (SFLShareActivity) host.open(next);
        host.run(1500);
        assertEquals(0, shares.shareAdapter.getCount());

        // add: search bob, long-press him, allow reading in the dialog
        addBob(shares);
        assertTrue(servers.accounts.user("alice").sharedWith.contains("bob"));
    }

    @Test
    public void aPhoneFolderShareOutlivesARestartUntilRemoved() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "trip").mkdirs();
        SFLUserDevListActivity devList = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1500);
        SFLLocalFSFileListActivity files = phoneFiles(devList, root);
        SFLShareActivity shares = tripShares(files, null);
        addBob(shares);
        shares = tripShares(files, shares);
        assertEquals(1, shares.shareAdapter.getCount());
        shares.shareAdapter.getView(0, null, shares.userList).findViewById(R.id.sflsharelistcell_deletebtn).performClick();
        host.run(2000);
        assertEquals(0, tripShares(files, shares).shareAdapter.getCount());
    }

    /**
     * The share screen of the folder trip; with a share screen open, that one is closed and the
     * app's process restarts first: its table of shares is read again from the phone's store.
     */
    private SFLShareActivity tripShares(SFLLocalFSFileListActivity files, SFLShareActivity open) throws Exception {
        if (open != null) {
            open.onCloseBtnClick(null);
            FileCacheManager.getInstance().clear();
            FileCacheManager.getInstance().load(false);
        }
        rowMenu((ListView) files.findViewById(R.id.sflfilelist_list), "trip", files.getString(R.string.foldershare));
        SFLShareActivity shares = (SFLShareActivity) host.open(host.nextScreen(files, 3000));
        host.run(1500);
        return shares;
    }

    /** The share screen's add: bob searched, long-pressed, and the permission dialog's OK; bob's row. */
    private View addBob(SFLShareActivity shares) throws Exception {
        shares.onShareAddBtnClick(null);
        Intent pickIntent = host.nextScreen(shares, 3000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(shares);
        SFLPickUserActivity pick = (SFLPickUserActivity) host.open(pickIntent);
        ((EditText) pick.findViewById(R.id.shareadd_querykeywordedit)).setText("bob");
        pick.onQueryBtnClick(null);
        host.run(2000);
        ListView users = (ListView) pick.findViewById(R.id.shareadd_userlist);
        assertEquals(1, users.getAdapter().getCount());
        users.getOnItemLongClickListener().onItemLongClick(users, null, 0, 0);
        Dialog permissions = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.shareeditdlg_btn_left, R.id.shareeditdlg_btn_right})
            if ("OK".equals(((TextView) permissions.findViewById(id)).getText().toString()))
                permissions.findViewById(id).performClick();
        host.run(2000);
        pick.onCloseBtnClick(null);
        Shadows.shadowOf(shares).receiveResult(pickIntent, Shadows.shadowOf(pick).getResultCode(),
                Shadows.shadowOf(pick).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(shares);
        host.run(2000);
        assertEquals(1, shares.shareAdapter.getCount());
        View friend = shares.shareAdapter.getView(0, null, shares.userList);
        assertEquals("bob(Bob)", ((TextView) friend.findViewById(R.id.sflsharelistcell_loginid)).getText().toString());
        return friend;
    }

    @Test
    public void aPcFolderSharedWithAFriendIsListedThenRemoved() throws Exception {
        File folder = java.nio.file.Files.createTempDirectory("pc").toFile();
        new File(folder, "Projects").mkdir();
        standin.PcDevice pc = new standin.PcDevice("127.0.0.1", servers.accountPort, "alice", "secret1", "alice-pc", folder);
        pc.start();
        onWifi();
        try {
            SFLUserDevListActivity devList = (SFLUserDevListActivity) host.logIn("alice", "secret1");
            host.run(1500);
            SFLPTPFSFileListActivity files = pcFiles(devList, "alice-pc");
            ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);
            rowMenu(list, "Projects", files.getString(R.string.foldershare));
            SFLShareActivity shares = (SFLShareActivity) host.open(host.nextScreen(files, 3000));
            host.run(2000);
            assertEquals(0, shares.shareAdapter.getCount());

            // add bob with the permission dialog's OK; the row's delete button removes the share:
            // the list the PC gives is empty again
            View friend = addBob(shares);
            friend.findViewById(R.id.sflsharelistcell_deletebtn).performClick();
            host.run(2000);
            assertEquals(0, shares.shareAdapter.getCount());
        } finally {
            pc.stop();
        }
    }
}
