package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import net.zenvalin.android.client.common.FileCollisionDialog;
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

import start.RunningApp;
import standin.PcDevice;

/**
 * A folder holding a subfolder, and files ticked on the phone's list, copied and moved between the
 * phone, a PC (demo-pc) and a second PC (tower) through the row menus and Paste.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderCopyJobTest extends RunningApp {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File phone;
    private File desk;
    private File tower;
    private PcDevice pc;
    private PcDevice pc2;
    private Activity home;
    private Activity files;
    private ListView list;
    /** The tree of the folder album, as a copy must hold it. */
    private String want;

    @Before
    public void logIn() throws Exception {
        phone = Environment.getExternalStorageDirectory();
        desk = tmp.newFolder("desk");
        tower = tmp.newFolder("tower");
        for (File top : new File[] { phone, desk }) {
            new File(top, "album/sub").mkdirs();
            Files.write(new File(top, "album/a.txt").toPath(), "first file\n".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(top, "album/sub/b.bin").toPath(), new byte[] { 0, 1, 2, 3, (byte) 250 });
            Files.write(new File(top, "album/sub/c.txt").toPath(), "third\n".getBytes(StandardCharsets.UTF_8));
            new File(top, "backup").mkdirs();
            new File(top, "inbox").mkdirs();
        }
        pc = demoPc(desk);
        pc2 = new PcDevice("127.0.0.1", servers.accountPort, "demo", "demo1234", "tower", tower);
        pc2.start();
        home = host.logIn("demo", "demo1234");
        host.run(1500);
    }

    @After
    public void stopPcs() throws Exception {
        if (pc != null)
            pc.stop();
        if (pc2 != null)
            pc2.stop();
    }

    private void onPhone(File folder) throws Exception {
        files = phoneFiles(home, folder);
        list = (ListView) files.findViewById(R.id.sflfilelist_list);
    }

    private void onPc(String name, String folder) throws Exception {
        files = pcFiles(home, name);
        list = (ListView) files.findViewById(R.id.sflfilelist_list);
        if (folder != null)
            open(folder);
    }

    private void open(String name) throws Exception {
        int at = row(list, name);
        assertTrue(PcDeviceFilesJobTest.rows(list), at >= 0);
        list.getOnItemClickListener().onItemClick(list, null, at, at);
        host.run(1500);
    }

    /** The row's menu button, then the menu item labelled res. */
    private void menu(String name, int res) throws Exception {
        rowMenu(list, name, files.getString(res));
        host.run(500);
    }

    /** Paste into the open folder; the alert that ends it, as "title: message". */
    private String paste() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        files.findViewById(R.id.sflfilelist_pastebtn).performClick();
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == before; i++)
            host.run(500);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        host.run(1500);
        return Shadows.shadowOf(done).getTitle() + ": " + Shadows.shadowOf(done).getMessage();
    }

    /** The files below dir, by path, with their bytes. */
    private static String tree(File dir) throws Exception {
        StringBuilder b = new StringBuilder();
        TreeSet<String> names = new TreeSet<>();
        collect(dir, "", names);
        for (String n : names) {
            File f = new File(dir, n);
            b.append(n).append(f.isFile() ? "=" + new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "/").append(';');
        }
        return b.toString();
    }

    private static void collect(File dir, String at, TreeSet<String> names) {
        File[] in = dir.listFiles();
        if (in != null)
            for (File f : in) {
                names.add(at + f.getName());
                if (f.isDirectory())
                    collect(f, at + f.getName() + "/", names);
            }
    }

    /** The multi-select button, the rows named, then the bar's button id. */
    private void tick(int id, String... names) throws Exception {
        files.findViewById(R.id.sflfilelist_multiselectbtn).performClick();
        for (String name : names)
            open(name);
        files.findViewById(id).performClick();
        host.run(500);
    }

    private void back() throws Exception {
        files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(1500);
    }

    private void assertPasted(String alert, File folder) throws Exception {
        assertEquals(files.getString(R.string.transferdone) + ": album: 3 done, 0 skipped, 0 failed.", alert);
        // a put has no closing reply: the app is done once it has sent the bytes, the PC may still be writing them
        for (int i = 0; i < 20 && !want.equals(tree(new File(folder, "album"))); i++)
            host.run(500);
        assertEquals(want, tree(new File(folder, "album")));
        assertTrue(PcDeviceFilesJobTest.rows(list), row(list, "album") >= 0);
    }

    @Test
    public void aFolderCopiesAndMovesBetweenThePhoneAndPcs() throws Exception {
        want = tree(new File(phone, "album"));
        // phone to phone
        onPhone(phone);
        menu("album", R.string.copy);
        open("backup");
        assertPasted(paste(), new File(phone, "backup"));
        // the copy, ticked, moves from the phone to the PC's inbox (the row menu's Cut makes a
        // clip, which only the phone's own list pastes)
        tick(R.id.sflfilelist_multicutbtn, "album");
        onPc("demo-pc", "inbox");
        assertPasted(paste(), new File(desk, "inbox"));
        assertFalse(new File(phone, "backup/album").exists());
        // PC to PC on one PC
        back();
        menu("album", R.string.copy);
        open("backup");
        assertPasted(paste(), new File(desk, "backup"));
        // the PC's copy moves to the phone's inbox
        menu("album", R.string.cut);
        onPhone(new File(phone, "inbox"));
        assertPasted(paste(), new File(phone, "inbox"));
        assertFalse(new File(desk, "backup/album").exists());
        // PC to the second PC's top folder, opened from the home screen
        onPc("demo-pc", null);
        menu("album", R.string.copy);
        back();
        onPc("tower", null);
        assertPasted(paste(), tower);
    }

    @Test
    public void aFolderMovesOnThePhone() throws Exception {
        want = tree(new File(phone, "album"));
        // by the row menu's Cut, then ticked and Cut
        onPhone(phone);
        menu("album", R.string.cut);
        open("backup");
        assertPasted(paste(), new File(phone, "backup"));
        assertFalse(new File(phone, "album").exists());
        tick(R.id.sflfilelist_multicutbtn, "album");
        back();
        open("inbox");
        assertPasted(paste(), new File(phone, "inbox"));
        assertFalse(new File(phone, "backup/album").exists());
    }

    /** Paste into the open folder, the question about name answered with the button id; the next question or the alert. */
    private Dialog pasteAnswering(String name, int button) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        files.findViewById(R.id.sflfilelist_pastebtn).performClick();
        return answer(name, button, before);
    }

    /** Waits for the question about name and answers it with the button id; the next question or the alert. */
    private Dialog answer(String name, int button, AlertDialog before) throws Exception {
        Dialog asked = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 40 && !(asked instanceof FileCollisionDialog && asked.isShowing()); i++) {
            host.run(500);
            asked = ShadowDialog.getLatestDialog();
        }
        assertTrue(texts(asked.getWindow().getDecorView()), texts(asked.getWindow().getDecorView()).contains(name));
        asked.findViewById(button).performClick();
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == before && !asking(asked); i++)
            host.run(500);
        host.run(1500);
        return asking(asked) ? ShadowDialog.getLatestDialog() : ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Another question than asked shows. */
    private static boolean asking(Dialog asked) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != asked && d instanceof FileCollisionDialog && d.isShowing();
    }

    private static String alert(Dialog d) {
        return Shadows.shadowOf((AlertDialog) d).getTitle() + ": " + Shadows.shadowOf((AlertDialog) d).getMessage();
    }

    @Test
    public void aFolderPastedOverASameNamedOneAsksAndDoesWhatTheAnswerSays() throws Exception {
        want = tree(new File(desk, "album"));
        File old = new File(desk, "backup/album");
        old.mkdir();
        Files.write(new File(old, "a.txt").toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
        onPc("demo-pc", null);
        menu("album", R.string.copy);
        open("backup");
        // Cancel: nothing is written
        String done = files.getString(R.string.transferdone) + ": album: 3 done, 0 skipped, 0 failed.";
        pasteAnswering("album", R.id.filetransfercollisiondlg_btn_skip);
        assertEquals("album/;album/a.txt=old\n;", tree(new File(desk, "backup")));
        // Rename: the folder comes in under a free name
        assertEquals(done, alert(pasteAnswering("album", R.id.filetransfercollisiondlg_btn_renamesave)));
        assertEquals(want, tree(new File(desk, "backup/album(1)")));
        assertTrue(PcDeviceFilesJobTest.rows(list), row(list, "album(1)") >= 0);
        // Overwrite merges into it; its clashing file, renamed, keeps the old one
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pasteAnswering("album", R.id.filetransfercollisiondlg_btn_overwrite);
        assertEquals(done, alert(answer("a.txt", R.id.filetransfercollisiondlg_btn_renamesave, before)));
        assertEquals(want.replace("a.txt=", "a (1).txt=") + "", tree(old).replace("a.txt=old\n;", ""));
        assertEquals("old\n", new String(Files.readAllBytes(new File(old, "a.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFailedMoveIsReportedFailedAndKeepsItsFiles() throws Exception {
        // the folder pasted over one holding a file named as its subfolder: the subfolder's files can't be written
        File old = new File(desk, "backup/album");
        old.mkdir();
        Files.write(new File(old, "sub").toPath(), new byte[1]);
        onPc("demo-pc", null);
        menu("album", R.string.cut);
        open("backup");
        assertEquals(files.getString(R.string.transferdone) + ": album: 1 done, 0 skipped, 2 failed.",
                alert(pasteAnswering("album", R.id.filetransfercollisiondlg_btn_overwrite)));
        assertEquals("a.txt=first file\n;sub=\0;", tree(old));
        // the moved file is gone from the source; the failed ones stay, with their folders
        assertEquals("sub/;sub/b.bin=\0\1\2\3\u00fa;sub/c.txt=third\n;", tree(new File(desk, "album")));
    }

    @Test
    public void tickedPhoneFilesCopyAndMove() throws Exception {
        File docs = new File(phone, "docs");
        docs.mkdir();
        for (String name : new String[] { "x.txt", "y.bin", "z.txt" })
            Files.write(new File(docs, name).toPath(), ("this is " + name + "\n").getBytes(StandardCharsets.UTF_8));
        onPhone(docs);
        tick(R.id.sflfilelist_multicopybtn, "x.txt", "y.bin");
        back();
        open("backup");
        String done = files.getString(R.string.transferdone) + ": docs: 2 done, 0 skipped, 0 failed.";
        assertEquals(done, paste());
        assertEquals("x.txt=this is x.txt\n;y.bin=this is y.bin\n;", tree(new File(phone, "backup")));
        assertTrue(PcDeviceFilesJobTest.rows(list), row(list, "x.txt") >= 0 && row(list, "y.bin") >= 0);
        back();
        open("docs");
        tick(R.id.sflfilelist_multicutbtn, "x.txt", "y.bin");
        back();
        open("inbox");
        assertEquals(done, paste());
        assertEquals("x.txt=this is x.txt\n;y.bin=this is y.bin\n;", tree(new File(phone, "inbox")));
        assertEquals("z.txt=this is z.txt\n;", tree(docs));
        assertTrue(PcDeviceFilesJobTest.rows(list), row(list, "x.txt") >= 0 && row(list, "y.bin") >= 0);
    }
}
