package net.zenvalin.android.client.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.clnt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import start.RunningApp;
import standin.PcDevice;

/**
 * A PC device's files, from the home screen: the PC's row opens its file list, and each job runs
 * through the list's rows, its row menu and its dialogs against the PC device stand-in serving a
 * folder made here.
 */
@RunWith(RobolectricTestRunner.class)
public class PcDeviceFilesJobTest extends RunningApp {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PcDevice pc;
    private File root;
    /** A second PC of the user, "tower", serving towerRoot. */
    private PcDevice tower;
    private File towerRoot;
    private SFLUserDevListActivity devList;
    private SFLPTPFSFileListActivity files;
    private ListView list;

    @Before
    public void openPcFiles() throws Exception {
        root = tmp.newFolder("pc");
        new File(root, "docs").mkdir();
        Files.write(new File(root, "docs/plan.txt").toPath(), "the plan\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "notes.txt").toPath(), "notes on the PC\n".getBytes(StandardCharsets.UTF_8));
        pc = demoPc(root);
        towerRoot = tmp.newFolder("tower");
        Files.write(new File(towerRoot, "tower.txt").toPath(), new byte[1]);
        tower = new PcDevice("127.0.0.1", servers.accountPort, "demo", "demo1234", "tower", towerRoot);
        tower.start();

        devList = (SFLUserDevListActivity) host.logIn("demo", "demo1234");
        host.run(1500);
        openPc();
    }

    /** The home screen's row of the PC opens its file list. */
    private void openPc() throws Exception {
        files = pcFiles(devList, "demo-pc");
        list = (ListView) files.findViewById(R.id.sflfilelist_list);
    }

    @After
    public void stop() throws Exception {
        if (pc != null)
            pc.stop();
        if (tower != null)
            tower.stop();
    }

    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            b.append('[').append(texts(list.getAdapter().getView(i, null, list))).append(']');
        return b.toString();
    }

    /** Opens the row menu of name and picks the item labelled label. */
    private void rowMenu(String name, int label) {
        rowMenu(list, name, files.getString(label));
    }

    @Test
    public void browseFolders() throws Exception {
        int docs = row(list, "docs");
        assertTrue(rows(list), docs >= 0 && row(list, "notes.txt") >= 0);
        list.getOnItemClickListener().onItemClick(list, null, docs, docs);
        host.run(2000);
        assertEquals("[plan.txt|9 Bytes", rows(list).substring(0, rows(list).indexOf(" / ")));
    }

    @Test
    public void createFolder() throws Exception {
        files.findViewById(R.id.sflfilelist_newfolderbtn).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.pathinputdlg_pathinput)).setText("photos");
        input.findViewById(R.id.pathinputdlg_btn_left).performClick();
        host.run(3000);
        assertTrue(new File(root, "photos").isDirectory());
        assertTrue(rows(list), row(list, "photos") >= 0);
    }

    @Test
    public void renameFile() throws Exception {
        rowMenu("notes.txt", R.string.rename);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.pathinputdlg_pathinput)).setText("memo.txt");
        input.findViewById(R.id.pathinputdlg_btn_left).performClick();
        host.run(3000);
        assertTrue(new File(root, "memo.txt").isFile());
        assertTrue(rows(list), row(list, "memo.txt") >= 0 && row(list, "notes.txt") < 0);
    }

    @Test
    public void deleteFolder() throws Exception {
        rowMenu("docs", R.string.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(3000);
        assertTrue(!new File(root, "docs").exists());
        assertTrue(rows(list), row(list, "docs") < 0 && row(list, "notes.txt") >= 0);
    }

    @Test
    public void downloadFile() throws Exception {
        rowMenu("notes.txt", R.string.download);
        File got = new File(files.getStoragePath(), "notes.txt");
        for (int i = 0; i < 20 && !got.isFile(); i++)
            host.run(500);
        try {
            assertEquals("notes on the PC\n", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
        } finally {
            got.delete();
        }
    }

    /** The downloaded file's row in the transfer list: View opens the file, and again on a second tap. */
    @Test
    public void downloadedFileOpensFromItsTransferRowTwice() throws Exception {
        rowMenu("notes.txt", R.string.download);
        File got = new File(files.getStoragePath(), "notes.txt");
        for (int i = 0; i < 20 && !got.isFile(); i++)
            host.run(500);
        try {
            host.run(1000);
            ListView transfers = (ListView) files.findViewById(R.id.sflfilelist_taskstatuslist);
            // the newest transfer is the last row
            int last = transfers.getAdapter().getCount() - 1;
            android.view.View view = transfers.getAdapter().getView(last, null, transfers).findViewById(R.id.sflfileliststatuslist_viewbtn);
            for (int tap = 1; tap <= 2; tap++) {
                view.performClick();
                assertTrue("tap " + tap, openedFrom(files).getData().getLastPathSegment().endsWith("notes.txt"));
            }
        } finally {
            got.delete();
        }
    }

    private void open(String name) throws Exception {
        int at = row(list, name);
        assertTrue(rows(list), at >= 0);
        list.getOnItemClickListener().onItemClick(list, null, at, at);
        host.run(1500);
    }

    /** Pastes into the open folder: the "Transfer complete" alert shows, then the list shows name with no Refresh. */
    private void paste(String name) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        files.findViewById(R.id.sflfilelist_pastebtn).performClick();
        for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == before; i++)
            host.run(500);
        assertEquals(files.getString(R.string.transferdone),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        host.run(1500);
        for (int i = 0; i < 20 && row(list, name) < 0; i++)
            host.run(500);
        assertTrue(rows(list), row(list, name) >= 0);
    }

    @Test
    public void copyAndMove() throws Exception {
        // copy notes.txt into docs
        rowMenu("notes.txt", R.string.copy);
        host.run(300);
        open("docs");
        paste("notes.txt");
        File copy = new File(root, "docs/notes.txt");
        assertEquals("notes on the PC\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(root, "notes.txt").isFile());
        // move docs/plan.txt up to the top folder
        host.run(1000);
        rowMenu("plan.txt", R.string.cut);
        host.run(300);
        files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(1500);
        paste("plan.txt");
        assertTrue(new File(root, "plan.txt").isFile());
        assertTrue(!new File(root, "docs/plan.txt").exists());
    }

    @Test
    public void search() throws Exception {
        new File(root, "plans/old").mkdirs();
        Files.write(new File(root, "plans/old/q1.txt").toPath(), "first quarter\n".getBytes(StandardCharsets.UTF_8));
        ((EditText) files.findViewById(R.id.sflfilelist_keywordinput)).setText("plan");
        files.findViewById(R.id.sflfilelist_searchbtn).performClick();
        SFLPTPFSSearchResultActivity found = (SFLPTPFSSearchResultActivity) host.openFrom(files, host.nextScreen(files, 3000));
        host.run(3000);
        ListView results = (ListView) found.findViewById(R.id.sflfilelist_list);
        assertEquals(rows(results), 2, results.getAdapter().getCount());
        assertTrue(rows(results), row(results, "plan.txt(/docs/plan.txt)") >= 0);
        noDialogOver(found);
        // a file found, tapped: the viewer chooser opens it; then Share from its row menu
        int plan = row(results, "plan.txt(/docs/plan.txt)");
        results.getOnItemClickListener().onItemClick(results, null, plan, plan);
        String opened = openedFrom(found).getData().getLastPathSegment();
        assertTrue(opened, opened.endsWith("plan.txt"));
        noDialogOver(found);
        rowMenu(results, "plan.txt(/docs/plan.txt)", found.getString(R.string.share));
        assertEquals(Intent.ACTION_SEND, openedFrom(found).getAction());
        noDialogOver(found);
        // the folder found, ticked, and Download: its tree comes to the phone
        found.findViewById(R.id.sflfilelist_multiselectbtn).performClick();
        int at = row(results, "plans(/plans)");
        assertTrue(rows(results), at >= 0);
        results.getOnItemClickListener().onItemClick(results, null, at, at);
        found.findViewById(R.id.sflfilelist_multidownloadbtn).performClick();
        File got = new File(found.getStoragePath(), "plans/old/q1.txt");
        for (int i = 0; i < 20 && !got.isFile(); i++)
            host.run(500);
        assertEquals("first quarter\n", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
    }

    /** The intent of the chooser that screen starts, within a few seconds. */
    private Intent openedFrom(android.app.Activity screen) throws Exception {
        Intent chooser = null;
        for (int i = 0; i < 20 && chooser == null; i++) {
            host.run(500);
            chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull("a chooser opens", chooser);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void noDialogOver(android.app.Activity screen) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertTrue("no dialog stays over " + screen.getLocalClassName(), !d.isShowing());
    }

    @Test
    public void uploadFile() throws Exception {
        // copy a file on the phone's file list, then paste it into the PC's folder
        File phone = Environment.getExternalStorageDirectory();
        File photo = new File(phone, "trip.txt");
        Files.write(photo.toPath(), "a day out\n".getBytes(StandardCharsets.UTF_8));
        try {
            ExpandableListView devices = devList.deviceListView;
            devices.performItemClick(null, devices.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
            SFLLocalFSFileListActivity local = (SFLLocalFSFileListActivity) host.open(host.nextScreen(devList, 3000));
            host.run(1500);
            ListView phoneList = (ListView) local.findViewById(R.id.sflfilelist_list);
            for (String name : phone.getAbsolutePath().substring(1).split("/")) {
                int dir = row(phoneList, name);
                assertTrue(rows(phoneList), dir >= 0);
                phoneList.getOnItemClickListener().onItemClick(phoneList, null, dir, dir);
                host.run(1000);
            }
            rowMenu(phoneList, "trip.txt", local.getString(R.string.copy));
            host.run(300);

            // back on the home screen, the PC's row again
            openPc();
            open("docs");
            paste("trip.txt");
            File sent = new File(root, "docs/trip.txt");
            assertEquals("a day out\n", new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8));
        } finally {
            photo.delete();
        }
    }

    @Test
    public void foldersShowTheirItemCounts() throws Exception {
        for (String f : new String[] {"one/a.txt", "two/a.txt", "two/b.txt"}) {
            new File(root, "docs/" + f).getParentFile().mkdirs();
            Files.write(new File(root, "docs/" + f).toPath(), new byte[1]);
        }
        int docs = row(list, "docs");
        list.getOnItemClickListener().onItemClick(list, null, docs, docs);
        host.run(2000);
        assertTrue(rows(list), rows(list).contains("[one|1 Items / ") && rows(list).contains("[two|2 Items / "));
    }

    /** The phone's file list at the storage folder, and its folder's row menu, picking label. */
    private SFLLocalFSFileListActivity phoneFolderMenu(String folder, int label) throws Exception {
        SFLLocalFSFileListActivity local = phoneFiles(devList, Environment.getExternalStorageDirectory());
        ListView phoneList = (ListView) local.findViewById(R.id.sflfilelist_list);
        rowMenu(phoneList, folder, local.getString(label));
        return local;
    }

    /** Download of the PC's notes.txt from its row menu; the bytes that land in folder. */
    private String downloadNotesInto(File folder) throws Exception {
        openPc();
        rowMenu("notes.txt", R.string.download);
        File got = new File(folder, "notes.txt");
        for (int i = 0; i < 20 && !got.isFile(); i++)
            host.run(500);
        try {
            return new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8);
        } finally {
            got.delete();
        }
    }

    @Test
    public void aPhoneFolderSetAsDownloadFolderGetsTheNextDownload() throws Exception {
        File inbox = new File(Environment.getExternalStorageDirectory(), "Inbox");
        inbox.mkdirs();
        SFLLocalFSFileListActivity local = phoneFolderMenu("Inbox", R.string.moddownloadpath);
        ShadowDialog.getLatestDialog().findViewById(R.id.pathinputdlg_btn_left).performClick();
        assertEquals(local.getString(R.string.moddownloadpath_success_msg_f, "Inbox"),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("notes on the PC\n", downloadNotesInto(inbox));

        phoneFolderMenu("Inbox", R.string.rmdownloadpath);
        assertEquals("notes on the PC\n", downloadNotesInto(new File(Environment.getExternalStorageDirectory(), "Download")));
    }

    @Test
    public void downloadFolderBringsItsTree() throws Exception {
        new File(root, "docs/old").mkdir();
        Files.write(new File(root, "docs/old/memo.txt").toPath(), "an old memo\n".getBytes(StandardCharsets.UTF_8));
        rowMenu("docs", R.string.download);
        File got = new File(files.getStoragePath(), "docs");
        File memo = new File(got, "old/memo.txt");
        for (int i = 0; i < 30 && !memo.isFile(); i++)
            host.run(500);
        try {
            assertEquals("the plan\n", new String(Files.readAllBytes(new File(got, "plan.txt").toPath()), StandardCharsets.UTF_8));
            assertEquals("an old memo\n", new String(Files.readAllBytes(memo.toPath()), StandardCharsets.UTF_8));
        } finally {
            if (got.exists())
                try (java.util.stream.Stream<java.nio.file.Path> tree = Files.walk(got.toPath())) {
                    tree.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
        }
    }

    /** demo-pc's row menu Copy, "tower" picked in the paste chooser: tower's own list, and Paste into its top folder. */
    @Test
    public void copyToTheOtherPcThroughTheChooser() throws Exception {
        rowMenu("notes.txt", R.string.copy);
        host.run(2000);
        tapDevice((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.userdevlistdlg_list), "tower");
        files = (SFLPTPFSFileListActivity) host.openFrom(files, host.nextScreen(files, 5000));
        host.run(2000);
        list = (ListView) files.findViewById(R.id.sflfilelist_list);
        assertTrue(rows(list), row(list, "tower.txt") >= 0 && row(list, "docs") < 0);
        paste("notes.txt");
        assertEquals("notes on the PC\n", new String(Files.readAllBytes(new File(towerRoot, "notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** Two files ticked and Copy: the paste bar shows at once; the done alert names their folder. */
    @Test
    public void tickedCopyShowsThePasteBar() throws Exception {
        Files.write(new File(root, "docs/todo.txt").toPath(), "to do\n".getBytes(StandardCharsets.UTF_8));
        open("docs");
        files.findViewById(R.id.sflfilelist_multiselectbtn).performClick();
        open("plan.txt");
        open("todo.txt");
        files.findViewById(R.id.sflfilelist_multicopybtn).performClick();
        assertTrue(files.findViewById(R.id.sflfilelist_filepastemenu).isShown());
        files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(1500);
        paste("todo.txt");
        assertEquals("docs: 2 done, 0 skipped, 0 failed.",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("to do\n", new String(Files.readAllBytes(new File(root, "todo.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** Two songs on the PC played as a new list: the player lists both and reads the PC's bytes through the proxy. */
    @Test
    public void playSongsFromThePc() throws Exception {
        byte[] song = new byte[20000];
        new java.util.Random(7).nextBytes(song);
        Files.write(new File(root, "docs/a.mp3").toPath(), song);
        Files.write(new File(root, "docs/b.mp3").toPath(), new byte[3000]);
        java.util.List<DataSource> played = new java.util.ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        open("docs");
        Intent next = null;
        for (String name : new String[] { "a.mp3", "b.mp3" }) {
            rowMenu(name, R.string.play_music);
            MenuDialog mode = (MenuDialog) ShadowDialog.getLatestDialog();
            ListView items = (ListView) mode.findViewById(R.id.sflmenudlg_menulist);
            int at = row(items, files.getString(name.startsWith("a") ? R.string.sflfilelist_play_newlist
                    : R.string.sflfilelist_play_addlist));
            mode.onItemClick(items, null, at, at);
            next = host.nextScreen(files, 5000);
            assertNotNull("the player opens", next);
        }
        SFLMusicPlayerActivity player = (SFLMusicPlayerActivity) host.open(next);
        host.run(2000);
        ListView songs = (ListView) player.findViewById(R.id.sflmusicplayer_songlist);
        assertTrue(rows(songs), row(songs, "a.mp3") == 0 && row(songs, "b.mp3") == 1);
        // the phone's media engine is handed the proxy's address of a.mp3, and reads the PC's bytes there
        String url = ProxyUrlManager.getInstance().getStreamUrl(player.playerService.getCurrentSongKey());
        assertTrue(played + " / " + url, played.contains(DataSource.toDataSource(url)));
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertArrayEquals(song, in.readAllBytes());
        }
        // asked for its last 500 bytes, the engine gets them, alone or at the end of the whole song
        java.net.HttpURLConnection tail = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        tail.setRequestProperty("Range", "bytes=-500");
        try (java.io.InputStream in = tail.getInputStream()) {
            assertArrayEquals(tail.getResponseCode() == 206 ? java.util.Arrays.copyOfRange(song, 19500, 20000) : song,
                    in.readAllBytes());
        }
    }

    /** The quality dialog's button labelled text, clicked. */
    private static void press(Dialog dialog, String text) {
        for (int id : new int[] { R.id.mediaqualitymultiselectdlg_btn_left, R.id.mediaqualitymultiselectdlg_btn_right })
            if (text.equals(((android.widget.Button) dialog.findViewById(id)).getText().toString()))
                dialog.findViewById(id).performClick();
    }

    /** A PC video's Streaming: Cancel in the quality dialog does nothing, OK has the PC convert it. */
    @Test
    public void streamingConvertsOnThePc() throws Exception {
        byte[] clip = "a small video".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(root, "docs/clip.mp4").toPath(), clip);
        File converted = new File(root, "docs/.streaming/clip.mp4.medium.mp4");
        open("docs");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        rowMenu("clip.mp4", R.string.mkstreaming);
        press(ShadowDialog.getLatestDialog(), "Cancel");
        host.run(3000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before && !converted.exists());

        rowMenu("clip.mp4", R.string.mkstreaming);
        press(ShadowDialog.getLatestDialog(), "OK");
        for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == before; i++)
            host.run(500);
        assertEquals(files.getString(R.string.mkstreaming_done),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertArrayEquals(clip, Files.readAllBytes(converted.toPath()));
    }
}
