package start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.view.SFLLocalFSFileListActivity;
import net.zenvalin.android.client.view.SFLPTPFSFileListActivity;
import net.zenvalin.android.clnt.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.PcDevice;
import standin.StandIns;

/**
 * A job test's running app: the account server and broker stand-ins on free ports of this machine,
 * the app's setting pointed at them, and the host that runs the app. Each test adds its users.
 */
public abstract class RunningApp {

    protected StandIns servers;
    protected AppHost host;

    @Before
    public void startApp() throws Exception {
        servers = new StandIns().start(0, 0);
        System.setProperty("zenvalin.acenter.host", "127.0.0.1");
        System.setProperty("zenvalin.acenter.port", String.valueOf(servers.accountPort));
        host = new AppHost();
    }

    @After
    public void stopApp() throws Exception {
        host.stop();
        servers.stop();
    }

    /**
     * The home screen's own devices, their first row (this phone), the file list it opens, and in
     * that list the folders down to folder.
     */
    protected SFLLocalFSFileListActivity phoneFiles(Activity home, File folder) throws Exception {
        ExpandableListView devices = (ExpandableListView) home.findViewById(R.id.userdevlist_list);
        devices.expandGroup(1);
        devices.performItemClick(null, devices.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        SFLLocalFSFileListActivity files = (SFLLocalFSFileListActivity) host.open(host.nextScreen(home, 3000));
        host.run(1500);
        ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);
        for (String name : folder.getAbsolutePath().substring(1).split("/")) {
            int at = row(list, name);
            assertTrue("the phone's file list shows " + name, at >= 0);
            list.getOnItemClickListener().onItemClick(list, null, at, at);
            host.run(1000);
        }
        return files;
    }

    /** The home screen's row of the PC named pcName, tapped: the PC's file list it opens. */
    protected SFLPTPFSFileListActivity pcFiles(Activity home, String pcName) throws Exception {
        tapDevice((ExpandableListView) home.findViewById(R.id.userdevlist_list), pcName);
        SFLPTPFSFileListActivity files = (SFLPTPFSFileListActivity) host.open(host.nextScreen(home, 5000));
        host.run(2000);
        return files;
    }

    /** In a list of devices (the home screen's or a chooser's), taps the row of the device named name. */
    public static void tapDevice(ExpandableListView devices, String name) {
        int at = -1;
        for (int g = 0; g < devices.getExpandableListAdapter().getGroupCount(); g++) {
            devices.expandGroup(g);
            for (int c = 0; c < devices.getExpandableListAdapter().getChildrenCount(g); c++)
                if (texts(devices.getExpandableListAdapter().getChildView(g, c, false, null, devices)).contains(name))
                    at = devices.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
        }
        assertTrue("the list of devices shows " + name, at >= 0);
        devices.performItemClick(null, at, 0);
    }

    /** The file list row name's menu button, then the menu's item labelled label. */
    public static void rowMenu(ListView list, String name, String label) {
        int at = row(list, name);
        assertTrue("the list shows " + name, at >= 0);
        list.getAdapter().getView(at, null, list).findViewById(R.id.sflfilelistcell_menubtn).performClick();
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        ListView items = (ListView) menu.findViewById(R.id.sflmenudlg_menulist);
        int item = row(items, label);
        assertTrue(texts(items), item >= 0);
        menu.onItemClick(items, null, item, item);
    }

    /** The user demo with a PC that serves root through the broker, and the phone on Wi-Fi alone. */
    protected PcDevice demoPc(File root) throws Exception {
        servers.accounts.addUser("demo", "demo1234", "Demo", "demo@localhost");
        PcDevice pc = new PcDevice("127.0.0.1", servers.accountPort, "demo", "demo1234", "demo-pc", root);
        pc.start();
        onWifi();
        return pc;
    }

    /** The phone is on Wi-Fi alone: on a mobile network the app asks before each transfer. */
    protected static void onWifi() {
        ShadowConnectivityManager cm = Shadows.shadowOf(
                (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The texts a view shows, its children's in order, each followed by '|'. */
    public static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The position of the list's row whose first text is name (less a size in brackets after it), or -1. */
    public static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String t = texts(list.getAdapter().getView(i, null, list));
            if (t.startsWith(name + "|") || t.replaceFirst(" ?\\(.*", "|").startsWith(name + "|"))
                return i;
        }
        return -1;
    }
}
