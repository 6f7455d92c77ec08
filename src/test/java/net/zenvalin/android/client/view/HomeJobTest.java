package net.zenvalin.android.client.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommonInputDialog;
import net.zenvalin.android.client.common.MediaQualitySelectDialog;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.clnt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import start.RunningApp;
import standin.PcDevice;

/** The home screen's device list: own devices, other users' devices and favourites, and the device menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest extends RunningApp {

    private PcDevice alicePc;
    private PcDevice bobPc;
    /** The folder alice-pc and bob-pc serve. */
    private File pcFolder;
    private SFLUserDevListActivity home;

    @Before
    public void addUsers() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "alice@mail.example");
        servers.accounts.addUser("bob", "secret2", "Bob", "bob@mail.example");
        servers.accounts.user("bob").sharedWith.add("alice");
        pcFolder = Files.createTempDirectory("pc").toFile();
        alicePc = new PcDevice("127.0.0.1", servers.accountPort, "alice", "secret1", "alice-pc", pcFolder);
        alicePc.start();
        bobPc = new PcDevice("127.0.0.1", servers.accountPort, "bob", "secret2", "bob-pc", pcFolder);
        bobPc.start();
    }

    @After
    public void stopServers() throws Exception {
        alicePc.stop();
        bobPc.stop();
    }

    /** Logs in as alice and expands every group of the home screen's device list. */
    private ExpandableListView deviceList() throws Exception {
        home = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.userdevlist_list);
        host.run(2000);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            list.expandGroup(g);
        host.run(4000);
        return list;
    }

    private static String rows(ExpandableListView list) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        StringBuilder b = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            b.append(texts(a.getGroupView(g, true, null, list))).append("\n");
            for (int c = 0; c < a.getChildrenCount(g); c++)
                b.append("  ").append(texts(a.getChildView(g, c, false, null, list))).append("\n");
        }
        return b.toString();
    }

    /** Long-presses a device row, as the list does, and picks an item of the menu that opens. */
    private void deviceMenu(ExpandableListView list, int group, int child, int item) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
        pick((MenuDialog) ShadowDialog.getLatestDialog(), home.getString(item));
    }

    /** Picks the item of a menu dialog that shows this label. */
    static void pick(MenuDialog menu, String label) {
        ListView items = (ListView) menu.findViewById(R.id.sflmenudlg_menulist);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (texts(items.getAdapter().getView(i, null, items)).contains(label)) {
                menu.onItemClick(items, null, i, i);
                return;
            }
        throw new AssertionError("no menu item " + label + " in " + texts(items));
    }

    @Test
    public void listsOwnAndOtherUsersDevicesAndFavourites() throws Exception {
        String rows = rows(deviceList());
        // favourites: the phone's storage folders that exist (the main storage at least)
        assertTrue(rows, rows.startsWith("My Favorite()|\n  Phone storage||\n"));
        assertTrue(rows, rows.endsWith("My Devices()|\n  My Phone||\n  alice-pc||\nBob(bob)|\n  bob-pc||\n"));

        // a user's photo, fetched the way the list fetches it, from a server that sends it chunked
        // (no Content-Length)
        final byte[] photo = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 4, 5, 6};
        HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.createContext("/bob.jpg", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(photo);
            exchange.close();
        });
        pictures.start();
        try {
            String url = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/bob.jpg";
            assertArrayEquals(photo, new ProfilePhotoCallback(home).readBytes("", "", url, ""));
        } finally {
            pictures.stop(0);
        }
    }

    @Test
    public void editsOwnDeviceInfo() throws Exception {
        ExpandableListView list = deviceList();
        deviceMenu(list, 1, 1, R.string.moddevinfo);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.userdevinfoeditdlg_nameinput)).setText("office");
        ((EditText) edit.findViewById(R.id.userdevinfoeditdlg_descinput)).setText("the desk PC");
        edit.findViewById(R.id.userdevinfoeditdlg_btn_left).performClick();
        host.run(4000);
        assertEquals("office", servers.accounts.deviceByUpid(alicePc.getUpid()).name);
        assertEquals("the desk PC", servers.accounts.deviceByUpid(alicePc.getUpid()).description);
        assertTrue(rows(list), rows(list).contains("  office|the desk PC|"));
    }

    @Test
    public void shutsDownOwnPcAfterItsConfirm() throws Exception {
        ExpandableListView list = deviceList();
        deviceMenu(list, 1, 1, R.string.shutdowndev);
        assertEquals(home.getString(R.string.shutdowndev_help_msg),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AccountJobTest.press(DialogInterface.BUTTON_POSITIVE);
        host.run(4000);
        assertEquals(home.getString(R.string.shutdowndev_success_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(servers.broker.isRegistered(alicePc.getUpid()));
        // the user refreshes the list by closing and opening My Devices: the PC reads off
        int myDevices = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        list.performItemClick(null, myDevices, 0);
        list.performItemClick(null, myDevices, 0);
        host.run(4000);
        ImageView icon = (ImageView) list.getExpandableListAdapter().getChildView(1, 1, false, null, list)
                .findViewById(R.id.sfluserdevlistcell_img);
        assertEquals(R.drawable.main01_pc_ic_off, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void renamesAFavouriteFromItsMenu() throws Exception {
        ExpandableListView list = deviceList();
        deviceMenu(list, 0, 0, R.string.modifybookmark);
        CommonInputDialog edit = (CommonInputDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.commoninputdlg_input)).setText("sd card");
        edit.findViewById(R.id.commoninputdlg_btn_left).performClick();
        host.run(500);
        assertTrue(rows(list), rows(list).startsWith("My Favorite()|\n  sd card||\n"));
    }

    @Test
    public void addsRenamesAndDeletesFolderBookmarks() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "recipes").mkdirs();
        new File(root, "travel-2026").mkdirs();
        ExpandableListView list = deviceList();
        SFLLocalFSFileListActivity files = phoneFiles(home, root);
        ListView rows = (ListView) files.findViewById(R.id.sflfilelist_list);
        for (String[] folder : new String[][] {{"recipes", "Kitchen"}, {"travel-2026", "Trips"}}) {
            int at = row(rows, folder[0]);
            rows.getAdapter().getView(at, null, rows).findViewById(R.id.sflfilelistcell_menubtn).performClick();
            pick((MenuDialog) ShadowDialog.getLatestDialog(), files.getString(R.string.addbookmark));
            CommonInputDialog label = (CommonInputDialog) ShadowDialog.getLatestDialog();
            ((EditText) label.findViewById(R.id.commoninputdlg_input)).setText(folder[1]);
            label.findViewById(R.id.commoninputdlg_btn_left).performClick();
            host.run(500);
        }
        // back on the home screen, the favourites group opened again reloads
        list.collapseGroup(0);
        list.expandGroup(0);
        host.run(4000);
        assertTrue(rows(list), rows(list).startsWith("My Favorite()|\n  Phone storage||\n  Kitchen||\n  Trips||\nMy Devices"));

        deviceMenu(list, 0, 1, R.string.modifybookmark);
        CommonInputDialog edit = (CommonInputDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.commoninputdlg_input)).setText("Cooking");
        edit.findViewById(R.id.commoninputdlg_btn_left).performClick();
        host.run(500);
        deviceMenu(list, 0, 2, R.string.deletebookmark);
        host.run(500);
        assertTrue(rows(list), rows(list).startsWith("My Favorite()|\n  Phone storage||\n  Cooking||\nMy Devices"));
    }

    @Test
    public void aBookmarkedFolderListedAgainDeletesItsBookmark() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "recipes").mkdirs();
        ExpandableListView list = deviceList();
        rowMenu((ListView) phoneFiles(home, root).findViewById(R.id.sflfilelist_list), "recipes", home.getString(R.string.addbookmark));
        CommonInputDialog label = (CommonInputDialog) ShadowDialog.getLatestDialog();
        ((EditText) label.findViewById(R.id.commoninputdlg_input)).setText("Kitchen");
        label.findViewById(R.id.commoninputdlg_btn_left).performClick();
        host.run(500);
        rowMenu((ListView) phoneFiles(home, root).findViewById(R.id.sflfilelist_list), "recipes", home.getString(R.string.deletebookmark));
        host.run(500);
        list.collapseGroup(0);
        list.expandGroup(0);
        host.run(4000);
        assertTrue(rows(list), rows(list).startsWith("My Favorite()|\n  Phone storage||\nMy Devices"));
    }

    @Test
    public void testsTheConnectionToAnotherUsersDevice() throws Exception {
        ExpandableListView list = deviceList();
        deviceMenu(list, 2, 0, R.string.devconntest);
        host.run(6000);
        Dialog test = home.devConnTestDialog;
        String result = ((TextView) test.findViewById(R.id.devconntestdialog_resultdetails)).getText().toString();
        assertTrue(result, result.contains(home.getString(R.string.relay_connection_f, "").trim()));
        assertFalse(result, result.contains("fail"));
    }

    @Test
    public void logsOutAfterItsConfirm() throws Exception {
        home = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1000);
        ListView drawer = (ListView) home.findViewById(R.id.sfluserdevlist_slidemenulist);
        int logout = 5;
        assertEquals(home.getString(R.string.logout), texts(drawer.getAdapter().getView(logout, null, drawer)).replace("|", ""));
        drawer.performItemClick(null, logout, logout);
        assertEquals(home.getString(R.string.logout_confirm_msg), AccountJobTest.alert(host, home, 1000));
        AccountJobTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("alice", AppPrefs.getInstance().getUserId());
        drawer.performItemClick(null, logout, logout);
        assertEquals(home.getString(R.string.logout_confirm_msg), AccountJobTest.alert(host, home, 1000));
        AccountJobTest.press(DialogInterface.BUTTON_POSITIVE);
        // CLEAR_TOP brings the intent back to this same screen, which goes on to the login form
        assertEquals(home, host.open(host.nextScreen(home, 15000)));
        SFLLoginActivity login = (SFLLoginActivity) host.open(host.nextScreen(home, 2000));
        assertTrue(home.isFinishing());
        assertEquals("", AppPrefs.getInstance().getUserId());
        // with the account dropped the login form stays, as no stored account logs in by itself
        assertEquals(null, host.nextScreen(login, 2000));
    }

    /** The view under v that shows text, or null. */
    static android.view.View shown(android.view.View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View found = shown(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the list's rows named names, which ticks them in a list that opens in multi-select. */
    private static void tick(ListView list, String... names) {
        for (String name : names) {
            int row = row(list, name);
            assertTrue(PcDeviceFilesJobTest.rows(list), row >= 0);
            list.getOnItemClickListener().onItemClick(list, null, row, row);
        }
    }

    @Test
    public void downloadsTwoPickedPcFilesFromTheMenuPage() throws Exception {
        File folder = Files.createTempDirectory("desk").toFile();
        byte[] report = "%PDF-1.4 the third quarter\n".getBytes("UTF-8");
        byte[] photo = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0, 1, 2, 3};
        Files.write(new File(folder, "report-q3.pdf").toPath(), report);
        Files.write(new File(folder, "photo-lake.jpg").toPath(), photo);
        PcDevice desk = new PcDevice("127.0.0.1", servers.accountPort, "alice", "secret1", "alice-desk", folder);
        desk.start();
        onWifi();
        try {
            home = (SFLUserDevListActivity) host.logIn("alice", "secret1");
            host.run(2000);
            // the menu page's Download, then the PC in the device chooser
            shown(home.pageViews[0], "Download").performClick();
            host.run(3000);
            tapDevice((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.userdevlistdlg_list), "alice-desk");
            SFLPTPFSFileListActivity files = (SFLPTPFSFileListActivity) host.open(host.nextScreen(home, 5000));
            host.run(2000);
            // pick both files, then Download
            ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);
            tick(list, "report-q3.pdf", "photo-lake.jpg");
            files.findViewById(R.id.sflfilelist_multicustombtn).performClick();
            File gotReport = new File(files.getStoragePath(), "report-q3.pdf");
            File gotPhoto = new File(files.getStoragePath(), "photo-lake.jpg");
            for (int i = 0; i < 20 && !(gotReport.isFile() && gotPhoto.isFile()); i++)
                host.run(500);
            assertArrayEquals(report, Files.readAllBytes(gotReport.toPath()));
            assertArrayEquals(photo, Files.readAllBytes(gotPhoto.toPath()));
            // the PC's top folder is named as its list shows it
            host.run(1500);
            assertEquals("/: 2 done, 0 skipped, 0 failed.",
                    Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            desk.stop();
        }
    }

    /**
     * The menu page's Upload, Folders, Phone storage: two files ticked, Upload, the PC in the
     * chooser, its folder Inbox and Paste: both files on the PC, the alert names the phone's
     * folder, and the PC's list shows both rows.
     */
    @Test
    public void uploadsTwoPickedPhoneFilesFromTheMenuPage() throws Exception {
        File phone = Environment.getExternalStorageDirectory();
        byte[] notes = "trip notes: day one\n".getBytes("UTF-8");
        byte[] chart = new byte[20001];
        new java.util.Random(5).nextBytes(chart);
        Files.write(new File(phone, "trip-notes.txt").toPath(), notes);
        Files.write(new File(phone, "sea-chart.bin").toPath(), chart);
        new File(pcFolder, "Inbox").mkdir();
        onWifi();
        home = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(2000);
        shown(home.pageViews[0], "Upload").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mediaselectdlg_folderbtn).performClick();
        host.run(3000);
        tapDevice((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.userdevlistdlg_list), "Phone storage");
        SFLLocalFSFileListActivity local = (SFLLocalFSFileListActivity) host.open(host.nextScreen(home, 5000));
        host.run(1500);
        ListView list = (ListView) local.findViewById(R.id.sflfilelist_list);
        tick(list, "trip-notes.txt", "sea-chart.bin");
        local.findViewById(R.id.sflfilelist_multicustombtn).performClick();
        host.run(3000);
        tapDevice((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.userdevlistdlg_list), "alice-pc");
        SFLPTPFSFileListActivity files = (SFLPTPFSFileListActivity) host.open(host.nextScreen(local, 5000));
        host.run(2000);
        list = (ListView) files.findViewById(R.id.sflfilelist_list);
        int inbox = row(list, "Inbox");
        assertTrue(PcDeviceFilesJobTest.rows(list), inbox >= 0);
        list.getOnItemClickListener().onItemClick(list, null, inbox, inbox);
        host.run(1500);
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        files.findViewById(R.id.sflfilelist_pastebtn).performClick();
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == before; i++)
            host.run(500);
        assertEquals(phone.getName() + ": 2 done, 0 skipped, 0 failed.",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        host.run(1500);
        assertTrue(PcDeviceFilesJobTest.rows(list), row(list, "trip-notes.txt") >= 0 && row(list, "sea-chart.bin") >= 0);
        assertArrayEquals(notes, Files.readAllBytes(new File(pcFolder, "Inbox/trip-notes.txt").toPath()));
        assertArrayEquals(chart, Files.readAllBytes(new File(pcFolder, "Inbox/sea-chart.bin").toPath()));
    }

    /**
     * The menu page's Videos on PC, Folders, a PC: its videos and folders are listed, a tap on a
     * video asks for the playback quality, and OK with Original plays it from the PC through the proxy.
     */
    @Test
    public void videosOnPcPlaysAVideoFromTheMenuPage() throws Exception {
        File videos = Files.createTempDirectory("videos").toFile();
        new File(videos, "trips").mkdir();
        byte[] clip = "a small video".getBytes("UTF-8");
        Files.write(new File(videos, "harbour-clip.mp4").toPath(), clip);
        Files.write(new File(videos, "photo-lake.jpg").toPath(), new byte[100]);
        PcDevice mediaPc = new PcDevice("127.0.0.1", servers.accountPort, "alice", "secret1", "alice-media", videos);
        mediaPc.start();
        try {
            onWifi();
            home = (SFLUserDevListActivity) host.logIn("alice", "secret1");
            host.run(2000);
            ListView menu = (ListView) home.findViewById(R.id.sflmainmenupage_list);
            int at = row(menu, home.getString(R.string.mainmenu_title_videoonpc));
            menu.getAdapter().getView(at, null, menu).findViewById(R.id.sflmainmenulistcell_mainfrm).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.mediaselectdlg_folderbtn).performClick();
            host.run(3000);
            tapDevice((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.userdevlistdlg_list), "alice-media");
            SFLPTPFSFileListActivity files = (SFLPTPFSFileListActivity) host.open(host.nextScreen(home, 5000));
            host.run(2000);
            ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);
            String rows = PcDeviceFilesJobTest.rows(list);
            assertTrue(rows, row(list, "trips") >= 0 && row(list, "photo-lake.jpg") < 0);

            int video = row(list, "harbour-clip.mp4");
            list.getOnItemClickListener().onItemClick(list, null, video, video);
            host.run(1500);
            Dialog quality = ShadowDialog.getLatestDialog();
            assertTrue("the tap opens the video, it does not tick it", quality instanceof MediaQualitySelectDialog);
            assertEquals(files.getString(R.string.mediaquality_play_select_msg),
                    ((TextView) quality.findViewById(R.id.mediaqualityselectdlg_contents)).getText().toString());
            quality.findViewById(R.id.mediaqualityselectdlg_quality_original).performClick();
            Button ok = (Button) quality.findViewById(R.id.mediaqualityselectdlg_btn_right);
            assertEquals("OK", ok.getText().toString());
            ok.performClick();
            host.run(1000);
            Intent play = Shadows.shadowOf(files).getNextStartedActivity();
            assertEquals("video/*", play.getType());
            try (InputStream in = new URL(play.getDataString()).openStream()) {
                assertArrayEquals(clip, in.readAllBytes());
            }
        } finally {
            mediaPc.stop();
        }
    }

    /** The menu page's Videos on PC, Folders, Phone storage: the phone's list shows its videos, not its pictures. */
    @Test
    public void videosOnPcListsThePhonesVideosWhenThePhoneIsPicked() throws Exception {
        // the phone storage as the app resolved it when it first loaded its storage list
        File phone = new File(StorageLocations.getStorageEntries()[0].displayPath);
        phone.mkdirs();
        Files.write(new File(phone, "beach-clip.mp4").toPath(), "a small video".getBytes("UTF-8"));
        Files.write(new File(phone, "beach-photo.jpg").toPath(), new byte[100]);
        onWifi();
        home = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(2000);
        ListView menu = (ListView) home.findViewById(R.id.sflmainmenupage_list);
        int at = row(menu, home.getString(R.string.mainmenu_title_videoonpc));
        menu.getAdapter().getView(at, null, menu).findViewById(R.id.sflmainmenulistcell_mainfrm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mediaselectdlg_folderbtn).performClick();
        host.run(3000);
        tapDevice((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.userdevlistdlg_list), "Phone storage");
        SFLLocalFSFileListActivity local = (SFLLocalFSFileListActivity) host.open(host.nextScreen(home, 5000));
        host.run(1500);
        ListView list = (ListView) local.findViewById(R.id.sflfilelist_list);
        String rows = PcDeviceFilesJobTest.rows(list);
        assertTrue(rows, row(list, "beach-clip.mp4") >= 0 && row(list, "beach-photo.jpg") < 0);
    }
}
