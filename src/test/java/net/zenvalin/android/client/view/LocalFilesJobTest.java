package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.clnt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.AppHost;
import standin.StandIns;

/**
 * The phone's files, opened from the home screen's own-device row: browse, a zip as a folder, the
 * row menu's copy, cut, rename, delete, compress and uncompress, create folder and search, on real
 * files in the phone's external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesJobTest {

    private StandIns servers;
    private AppHost host;
    private File root;
    private SFLLocalFSFileListActivity files;
    private ListView list;

    @Before
    public void openPhoneFiles() throws Exception {
        servers = new StandIns().start(0, 0);
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        System.setProperty("zenvalin.acenter.host", "127.0.0.1");
        System.setProperty("zenvalin.acenter.port", String.valueOf(servers.accountPort));
        host = new AppHost();

        root = Environment.getExternalStorageDirectory();
        File docs = new File(root, "docs");
        docs.mkdirs();
        Files.write(new File(docs, "notes.txt").toPath(), "notes on the phone\n".getBytes("UTF-8"));
        new File(root, "backup").mkdirs();
        Files.write(new File(root, "memo.txt").toPath(), "a memo\n".getBytes("UTF-8"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("inner/readme.txt"));
            zip.write("inside the zip\n".getBytes("UTF-8"));
            zip.closeEntry();
        }

        SFLUserDevListActivity devList = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1500);
        ExpandableListView devices = devList.deviceListView;
        devices.expandGroup(1);
        devices.performItemClick(null, devices.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        files = (SFLLocalFSFileListActivity) host.open(host.nextScreen(devList, 3000));
        host.run(1500);
        list = (ListView) files.findViewById(R.id.sflfilelist_list);
        for (String name : root.getAbsolutePath().substring(1).split("/"))
            open(name);
    }

    @After
    public void stopServers() throws Exception {
        servers.stop();
    }

    private int row(String name) {
        return row(list, name);
    }

    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).startsWith(name + "|"))
                return i;
        return -1;
    }

    private static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private String names() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            b.append(texts(list.getAdapter().getView(i, null, list)).split("\\|")[0]).append(' ');
        return b.toString();
    }

    /** Taps a row of the file list, as the user opens a folder or a file. */
    private void open(String name) throws Exception {
        int at = row(name);
        assertTrue("the list shows " + name + ": " + names(), at >= 0);
        list.getOnItemClickListener().onItemClick(list, null, at, at);
        host.run(1000);
    }

    /** The row's menu button, then the menu item labelled with the string res. */
    private void menu(String name, int res) throws Exception {
        int at = row(name);
        assertTrue("the list shows " + name + ": " + names(), at >= 0);
        list.getAdapter().getView(at, null, list).findViewById(R.id.sflfilelistcell_menubtn).performClick();
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.sflmenudlg_menulist);
        int item = row(items, files.getString(res));
        assertTrue(texts(items), item >= 0);
        menu.onItemClick(items, null, item, item);
        host.run(500);
    }

    /** Types text into the latest path-input dialog and clicks its OK button. */
    private void enter(String text) throws Exception {
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText input = (EditText) dlg.findViewById(R.id.pathinputdlg_pathinput);
        if (text != null)
            input.setText(text);
        dlg.findViewById(R.id.pathinputdlg_btn_left).performClick();
        host.run(1500);
    }

    @Test
    public void browseListsTheFolderAndGoesIntoIt() throws Exception {
        assertTrue(names(), row("docs") >= 0 && row("pack.zip") >= 0);
        open("docs");
        assertTrue(names(), row("notes.txt") >= 0);
        assertEquals(-1, row("pack.zip"));
    }

    @Test
    public void aZipOpensAsAFolder() throws Exception {
        open("pack.zip");
        open("inner");
        assertTrue(names(), row("readme.txt") >= 0);
    }

    @Test
    public void createFolder() throws Exception {
        files.findViewById(R.id.sflfilelist_newfolderbtn).performClick();
        enter("made");
        assertTrue(new File(root, "made").isDirectory());
        assertTrue(names(), row("made") >= 0);
    }

    @Test
    public void rename() throws Exception {
        open("docs");
        menu("notes.txt", R.string.rename);
        enter("renamed.txt");
        assertTrue(new File(root, "docs/renamed.txt").isFile());
        assertFalse(new File(root, "docs/notes.txt").exists());
        assertTrue(names(), row("renamed.txt") >= 0);
    }

    @Test
    public void delete() throws Exception {
        open("docs");
        menu("notes.txt", R.string.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1500);
        assertFalse(new File(root, "docs/notes.txt").exists());
        assertEquals(names(), -1, row("notes.txt"));
    }

    /** The row menu's copy or cut, then paste in another folder. */
    private void pasteInto(int action, String name, String folder) throws Exception {
        menu(name, action);
        open(folder);
        files.findViewById(R.id.sflfilelist_pastebtn).performClick();
        host.run(3000);
    }

    @Test
    public void copy() throws Exception {
        pasteInto(R.string.copy, "memo.txt", "backup");
        assertTrue(new File(root, "memo.txt").isFile());
        assertEquals("a memo\n", new String(Files.readAllBytes(new File(root, "backup/memo.txt").toPath()), "UTF-8"));
    }

    @Test
    public void move() throws Exception {
        pasteInto(R.string.cut, "memo.txt", "backup");
        assertFalse(new File(root, "memo.txt").exists());
        assertEquals("a memo\n", new String(Files.readAllBytes(new File(root, "backup/memo.txt").toPath()), "UTF-8"));
    }

    @Test
    public void compressThenUncompress() throws Exception {
        menu("docs", R.string.compress);
        files.findViewById(R.id.sflfilelist_pastebtn).performClick();
        enter(null);
        File zip = new File(root, "docs.zip");
        assertTrue(names(), zip.isFile());
        menu("docs.zip", R.string.uncompress);
        files.findViewById(R.id.sflfilelist_pastebtn).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.uncompressdlg_pathinput)).setText("unpacked");
        dlg.findViewById(R.id.uncompressdlg_btn_left).performClick();
        host.run(1500);
        assertEquals("notes on the phone\n",
                new String(Files.readAllBytes(new File(root, "unpacked/docs/notes.txt").toPath()), "UTF-8"));
    }

    @Test
    public void searchOpensTheResultsScreen() throws Exception {
        ((EditText) files.findViewById(R.id.sflfilelist_keywordinput)).setText("notes*");
        files.findViewById(R.id.sflfilelist_searchbtn).performClick();
        Intent next = host.nextScreen(files, 3000);
        assertNotNull(next);
        SFLLocalFSSearchResultActivity results = (SFLLocalFSSearchResultActivity) host.open(next);
        host.run(2000);
        ListView found = (ListView) results.findViewById(R.id.sflfilelist_list);
        assertNotNull(found.getAdapter());
        assertTrue(texts(found), row(found, "notes.txt") >= 0);
    }
}
