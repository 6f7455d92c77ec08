package net.zenvalin.android.client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.zenvalin.android.clnt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import start.RunningApp;

/**
 * The phone's files, opened from the home screen's own-device row: browse, a zip as a folder, the
 * row menu's copy, cut, rename, delete, compress and uncompress, create folder and search, on real
 * files in the phone's external storage; from there the image viewer and the image list by type
 * (the music player: MusicPlayerJobTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesJobTest extends RunningApp {

    private File root;
    private SFLUserDevListActivity home;
    private SFLLocalFSFileListActivity files;
    private ListView list;

    @Before
    public void openPhoneFiles() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        // the phone is on Wi-Fi: on a mobile network the app asks before each transfer
        onWifi();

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

        File photos = new File(root, "photos");
        photos.mkdirs();
        for (String name : new String[] { "a.jpg", "b.jpg" })
            try (FileOutputStream out = new FileOutputStream(new File(photos, name))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        for (String name : new String[] { "a.jpg", "b.jpg" })
            media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageRow(new File(photos, name)));

        home = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1500);
        files = phoneFiles(home, root);
        list = (ListView) files.findViewById(R.id.sflfilelist_list);
    }

    /** The media store's row of an image file. */
    private static ContentValues imageRow(File f) {
        ContentValues row = new ContentValues();
        row.put("_display_name", f.getName());
        row.put("_data", f.getAbsolutePath());
        row.put("_size", f.length());
        row.put("mime_type", "image/jpeg");
        row.put("date_modified", f.lastModified() / 1000);
        row.put("bucket_id", String.valueOf(f.getParentFile().getAbsolutePath().toLowerCase().hashCode()));
        row.put("bucket_display_name", f.getParentFile().getName());
        return row;
    }

    /**
     * The phone's media store, which Robolectric lacks: its image table, which the media scanner
     * fills with what it scans; other media are empty.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _display_name text, _data text, _size integer,"
                    + " mime_type text, datetaken integer, date_added integer, date_modified integer, bucket_id text,"
                    + " bucket_display_name text, title text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            if (!uri.getPath().contains("/images/"))
                return new MatrixCursor(columns == null ? new String[] { "_id" } : columns);
            return db.query("images", columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return uri.getPath().contains("/images/") ? db.delete("images", where, args) : 0;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method) && new File(arg).isFile())
                out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageRow(new File(arg))));
            return out;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    private int row(String name) {
        return row(list, name);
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
        rowMenu(list, name, files.getString(res));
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

    /** The row menu's copy or cut, then paste in another folder, which lists the file as the alert shows. */
    private void pasteInto(int action, String name, String folder) throws Exception {
        menu(name, action);
        pasteInto(folder, name);
    }

    /** Paste of what was copied in another folder, which lists the names as the alert shows. */
    private void pasteInto(String folder, String... names) throws Exception {
        open(folder);
        files.findViewById(R.id.sflfilelist_pastebtn).performClick();
        host.run(3000);
        assertEquals(files.getString(R.string.transferdone),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        for (String name : names)
            assertTrue(names(), row(name) >= 0);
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
    public void copyTwoImagesPicked() throws Exception {
        files.findViewById(R.id.sflfilelist_imagebtn).performClick();
        SFLLocalContentListActivity media = (SFLLocalContentListActivity) host.open(host.nextScreen(files, 3000));
        host.run(2000);
        list = media.listView;
        media.findViewById(R.id.sflfilelist_multiselectbtn).performClick();
        open("a.jpg");
        open("b.jpg");
        media.findViewById(R.id.sflfilelist_multicopybtn).performClick();
        host.run(500);
        // back to the phone's files from the home screen
        files = phoneFiles(home, root);
        list = (ListView) files.findViewById(R.id.sflfilelist_list);
        pasteInto("backup", "a.jpg", "b.jpg");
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

    @Test
    public void anImageOpensTheViewerWhichSwipesThroughTheFolder() throws Exception {
        open("photos");
        // the viewer keeps the list's order: b.jpg is a's neighbour on the side the list shows it
        int step = row("b.jpg") < row("a.jpg") ? -1 : 1;
        open("a.jpg");
        Intent next = host.nextScreen(files, 3000);
        assertEquals(SFLImageViewActivity.class.getName(), next.getComponent().getClassName());
        SFLImageViewActivity viewer = (SFLImageViewActivity) host.open(next);
        host.run(2000);
        assertEquals("a.jpg", shownName(viewer));
        viewer.viewPager.setCurrentItem(viewer.viewPager.getCurrentItem() + step);
        host.run(1500);
        assertEquals("b.jpg", shownName(viewer));
    }

    private static String shownName(SFLImageViewActivity viewer) {
        View page = (View) viewer.pagerAdapter.pageViews.get(viewer.viewPager.getCurrentItem());
        return ((TextView) page.findViewById(R.id.sflimageviewprogresspage_filename)).getText().toString();
    }

    @Test
    public void theImageButtonListsThePhonesImagesAndOpensOne() throws Exception {
        files.findViewById(R.id.sflfilelist_imagebtn).performClick();
        Intent next = host.nextScreen(files, 3000);
        assertEquals(SFLLocalContentListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("image", next.getStringExtra("MEDIATYPE"));
        SFLLocalContentListActivity media = (SFLLocalContentListActivity) host.open(next);
        host.run(2000);
        list = media.listView;
        assertTrue(names(), row("a.jpg") >= 0 && row("b.jpg") >= 0);
        int at = row("b.jpg");
        list.getOnItemClickListener().onItemClick(list, null, at, at);
        next = host.nextScreen(media, 3000);
        assertEquals(SFLImageViewActivity.class.getName(), next.getComponent().getClassName());
        SFLImageViewActivity viewer = (SFLImageViewActivity) host.open(next);
        host.run(2000);
        // an album's images go by their full paths
        assertEquals(new File(root, "photos/b.jpg").getAbsolutePath(), shownName(viewer));
    }

    /** A folder of photos renamed: the image list opens its photos at their new path. */
    @Test
    public void aRenamedPhotoFolderShowsInTheImageList() throws Exception {
        menu("photos", R.string.rename);
        enter("trip");
        host.run(3000);
        files.findViewById(R.id.sflfilelist_imagebtn).performClick();
        SFLLocalContentListActivity media = (SFLLocalContentListActivity) host.open(host.nextScreen(files, 3000));
        host.run(2000);
        list = media.listView;
        int at = row("b.jpg");
        assertTrue(names(), at >= 0);
        list.getOnItemClickListener().onItemClick(list, null, at, at);
        SFLImageViewActivity viewer = (SFLImageViewActivity) host.open(host.nextScreen(media, 3000));
        host.run(2000);
        assertEquals(new File(root, "trip/b.jpg").getAbsolutePath(), shownName(viewer));
    }

    /** Two rows ticked and Compress: the paste bar shows at once, and Paste in another folder makes the zip. */
    @Test
    public void tickedCompressShowsThePasteBar() throws Exception {
        files.findViewById(R.id.sflfilelist_multiselectbtn).performClick();
        open("memo.txt");
        open("docs");
        files.findViewById(R.id.sflfilelist_multicompressbtn).performClick();
        assertTrue(files.findViewById(R.id.sflfilelist_filepastemenu).isShown());
        open("backup");
        files.findViewById(R.id.sflfilelist_pastebtn).performClick();
        enter(null);
        assertTrue(names(), new File(root, "backup/" + root.getName() + ".zip").isFile());
    }
}
