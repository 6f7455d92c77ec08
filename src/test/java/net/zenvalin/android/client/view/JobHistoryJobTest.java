package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.clnt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import start.RunningApp;
import standin.PcDevice;

/**
 * Job history's row actions on a download from the PC device: view the file, go to its folder,
 * retry a failed one (stop and resume of a send are in SendFileJobTest); and the home screen's
 * mail of the PC program's download link.
 */
@RunWith(RobolectricTestRunner.class)
public class JobHistoryJobTest extends RunningApp {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PcDevice pc;
    private SFLUserDevListActivity devList;
    private SFLPTPFSFileListActivity files;

    @Before
    public void openPcFiles() throws Exception {
        File root = tmp.newFolder("pc");
        Files.write(new File(root, "history-notes.txt").toPath(), "notes on the PC\n".getBytes(StandardCharsets.UTF_8));
        pc = demoPc(root);
        devList = (SFLUserDevListActivity) host.logIn("demo", "demo1234");
        host.run(1500);
        ExpandableListView devices = devList.deviceListView;
        devices.expandGroup(1);
        int at = -1;
        for (int c = 0; c < devices.getExpandableListAdapter().getChildrenCount(1); c++)
            if (texts(devices.getExpandableListAdapter().getChildView(1, c, false, null, devices)).contains("demo-pc"))
                at = devices.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, c));
        assertTrue("the home screen lists the PC", at >= 0);
        devices.performItemClick(null, at, 0);
        files = (SFLPTPFSFileListActivity) host.open(host.nextScreen(devList, 5000));
        host.run(2000);
    }

    @After
    public void stop() throws Exception {
        new File(files.getStoragePath(), "history-notes.txt").delete();
        if (pc != null)
            pc.stop();
    }

    private File download(String name) throws Exception {
        ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);
        list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.sflfilelistcell_menubtn).performClick();
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.sflmenudlg_menulist);
        int item = row(items, files.getString(R.string.download));
        menu.onItemClick(items, null, item, item);
        File got = new File(files.getStoragePath(), name);
        for (int i = 0; i < 10 && !got.isFile(); i++)
            host.run(500);
        return got;
    }

    /** Opens job history from the home screen and the details of its first row. */
    private View history() throws Exception {
        devList.onManagementBtnClick(null);
        history = (SFLJobHistoryActivity) host.open(host.nextScreen(devList, 3000));
        host.run(1500);
        jobs = (ListView) history.findViewById(R.id.sfljobhistory_historylist);
        jobs.performItemClick(jobs.getAdapter().getView(0, null, jobs), 0, 0);
        host.run(300);
        return jobs.getAdapter().getView(0, null, jobs);
    }

    private SFLJobHistoryActivity history;
    private ListView jobs;

    @Test
    public void viewAndGoToADownload() throws Exception {
        assertTrue(download("history-notes.txt").isFile());
        View job = history();
        job.findViewById(R.id.sfljobhistorylistcell_viewbtn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(history).getNextStartedActivity().getAction());
        // the row's buttons still answer: view opens the file again
        job.findViewById(R.id.sfljobhistorylistcell_viewbtn).performClick();
        Intent again = Shadows.shadowOf(history).getNextStartedActivity();
        assertTrue("a second tap on view opens nothing", again != null && Intent.ACTION_CHOOSER.equals(again.getAction()));
        // go to: the phone's file list at the download's folder
        jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.sfljobhistorylistcell_gotobtn).performClick();
        SFLLocalFSFileListActivity folder = (SFLLocalFSFileListActivity) host.open(host.nextScreen(history, 3000));
        host.run(1500);
        ListView list = (ListView) folder.findViewById(R.id.sflfilelist_list);
        assertTrue(texts(list.getAdapter().getView(0, null, list)).startsWith("history-notes.txt|16 Bytes"));
    }

    @Test
    public void retryAFailedDownload() throws Exception {
        // the file goes from the PC after its list was read: the download fails
        File src = new File(tmp.getRoot(), "pc/history-notes.txt");
        src.delete();
        assertTrue(!download("history-notes.txt").isFile());
        View job = history();
        assertTrue(texts(job), texts(job).startsWith("Download file|Failed|"));
        Files.write(src.toPath(), "notes on the PC\n".getBytes(StandardCharsets.UTF_8));
        job.findViewById(R.id.sfljobhistorylistcell_retrybtn).performClick();
        File got = new File(files.getStoragePath(), "history-notes.txt");
        for (int i = 0; i < 20 && !got.isFile(); i++)
            host.run(500);
        assertEquals("notes on the PC\n", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
        assertTrue(texts(job), texts(jobs.getAdapter().getView(0, null, jobs)).startsWith("Download file|Succeeded|"));
    }

    @Test
    public void mailThePcDownloadLink() throws Exception {
        // the home screen's side menu: e-mail the PC program's download link
        ListView menu = devList.slideMenuList;
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (texts(menu.getAdapter().getView(i, null, menu)).contains(devList.getString(R.string.zenvalin_email_pcdownlink)))
                menu.performItemClick(null, i, i);
        SFLSendPCDownLinkActivity mail = (SFLSendPCDownLinkActivity) host.open(host.nextScreen(devList, 3000));
        ((android.widget.EditText) mail.findViewById(R.id.sendpcdownlink_emailaddr)).setText("me@mail.test");
        mail.onSendMailBtnClick(null);
        for (int i = 0; i < 20 && !mail.isFinishing(); i++)
            host.run(250);
        assertTrue(mail.isFinishing());
        assertEquals(1, servers.accounts.messagesFor("me@mail.test").size());
    }
}
