package net.zenvalin.android.client.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import app.archive.ResultCode;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CollisionDialog;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.client.common.WifiHelper;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiP2pManager;

import start.RunningApp;

/**
 * Near-device send and receive, both ends the app's own on this machine: the home screen's
 * near-receive button opens the receive screen, which waits on its hotspot; the near-send button,
 * the phone's folders in pick mode, a file picked and sent to the receiver found among the
 * hotspots; the receiver saves it where its user says, and both job histories list the job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NearDevJobTest.Hotspot.class, NearDevJobTest.NoDirectPeers.class })
// the file's test first: the app resolves its download folder once, in the first test's storage
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NearDevJobTest extends RunningApp {

    /**
     * A phone whose Wi-Fi hotspot is up (Robolectric's Wi-Fi never says so); once joined, the
     * hotspot's gateway is this machine, 127.0.0.1 (Robolectric gives it in the wrong byte order);
     * scan results come as a new list on each call, as a phone's do.
     */
    @Implements(WifiManager.class)
    public static class Hotspot extends ShadowWifiManager {
        @Implementation
        protected boolean isWifiApEnabled() {
            return true;
        }

        @Implementation
        protected DhcpInfo getDhcpInfo() {
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = 0x0100007f;
            return dhcp;
        }

        @Implementation
        protected List<ScanResult> getScanResults() {
            return new ArrayList<>(super.getScanResults());
        }
    }

    /** Wi-Fi Direct, whose peer discovery Robolectric lacks: no peer is around. */
    @Implements(WifiP2pManager.class)
    public static class NoDirectPeers extends ShadowWifiP2pManager {
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }
    }

    @Before
    public void addUsers() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        // the two phones' tasks run side by side, not one after the other in this one process
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
    }

    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (("|" + texts(list.getAdapter().getView(i, null, list))).contains("|" + name + "|")) {
                list.getOnItemClickListener().onItemClick(list, null, i, i);
                return;
            }
        throw new AssertionError(name + " not in " + texts(list));
    }

    /** Opens the screen the home screen's button opened. */
    private <T> T next(SFLUserDevListActivity home, Class<T> cls) throws Exception {
        return cls.cast(host.open(host.nextScreen(home, 3000)));
    }

    @Test
    public void aPickedFileGoesToTheReceivingDeviceAndBothHistoriesListIt() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        docs.mkdirs();
        // a phone has its download folder
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31 + i / 251);
        Files.write(new File(docs, "report.bin").toPath(), data);

        SFLUserDevListActivity home = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1500);
        home.onNearReceiveBtnClick(null);
        SFLNearDevReceiveActivity receiver = next(home, SFLNearDevReceiveActivity.class);
        host.run(3000);

        // the receiver's hotspot, as the sending phone's Wi-Fi scan finds it
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = WifiHelper.encodeSsid(AppPrefs.getDeviceName(receiver));
        hotspot.capabilities = "[ESS]";
        Shadows.shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class))
                .setScanResults(Arrays.asList(hotspot));

        home.onNearSendBtnClick(null);
        SFLLocalContentListActivity media = next(home, SFLLocalContentListActivity.class);
        host.run(1500);
        media.onFolderContentBtnClick(null);
        SFLLocalFSFileListActivity files = (SFLLocalFSFileListActivity) host.open(host.nextScreen(media, 3000));
        host.run(1500);
        ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);
        // the pick mode opens folders as well as picking files
        for (String name : docs.getAbsolutePath().substring(1).split("/")) {
            tap(list, name);
            host.run(1000);
        }
        tap(list, "report.bin");
        files.findViewById(R.id.sflfilelist_multicustombtn).performClick();
        SFLNearDevSendActivity sender = (SFLNearDevSendActivity) host.open(host.nextScreen(files, 3000));
        host.run(3000);
        tap((ListView) sender.findViewById(R.id.sflneardevsenddevlist_devlist), AppPrefs.getDeviceName(receiver));

        // the receiving phone asks where to save; OK keeps its download folder
        for (int i = 0; i < 150 && !(ShadowDialog.getLatestDialog() instanceof CollisionDialog); i++)
            host.run(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.filenotidlg_btn_left).performClick();
        // the sender tells the transfer is complete
        for (int i = 0; i < 150 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++)
            host.run(100);
        File got = new File(StorageLocations.getInstance().getDownloadPath(), "report.bin");
        try {
            assertArrayEquals(data, Files.readAllBytes(got.toPath()));
            String[] shown = new String[2];
            for (int i = 0; i < 2; i++) {
                if (i == 0)
                    home.onNearSendHistoryBtnClick(null);
                else
                    home.onNearReceiveHistoryBtnClick(null);
                SFLJobHistoryActivity history = next(home, SFLJobHistoryActivity.class);
                host.run(1500);
                shown[i] = texts(history.findViewById(R.id.sfljobhistory_historylist));
                // the user goes back to the home screen
                history.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                host.run(500);
            }
            assertTrue(shown[0], shown[0].startsWith("Send files to device|||Succeeded|docs|") && shown[0].contains("report.bin"));
            assertTrue(shown[1], shown[1].startsWith("Receive files from device|||Done|")
                    && shown[1].contains(got.getParent() + "|"));
        } finally {
            got.delete();
        }
    }

    /** A scan asked for while Wi-Fi is off gets the hotspots the phone then finds, once. */
    @Test
    public void aScanWithWifiOffWaitsForItsResults() throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = WifiHelper.encodeSsid("Bob's phone");
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(hotspot));
        wifi.setWifiEnabled(false);
        List<List> got = new ArrayList<>();
        assertTrue(new WifiHelper(RuntimeEnvironment.getApplication()).scanNetworks(true, got::add));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.run(100);
        assertEquals(1, got.size());
        assertEquals(1, got.get(0).size());
    }

    /**
     * The failed list of each near-device send job, read from the job record as the send screen
     * reads it, holds that job's own failed file alone when two jobs, both queued before either
     * sends, each fail one.
     */
    @Test
    public void eachSendJobListsItsOwnFailedFile() throws Exception {
        ExternalStorage store = ExternalStorage.getInstance();
        short[] jobs = new short[2];
        for (int j = 0; j < 2; j++) {
            jobs[j] = store.allocateSlot();
            WaitSendInfo job = store.newRecord();
            job.setFileId(jobs[j]);
            job.setLastResult(ResultCode.MRET_PENDING);
            assertEquals(ResultCode.MRET_SUCCESS, store.saveRecord(job));
        }
        for (int j = 0; j < 2; j++) {
            MessageInfo file = store.newInfo();
            file.setName("file-" + j + ".bin");
            file.setStatus(ResultCode.MRET_ERR_FAIL);
            assertEquals(ResultCode.MRET_SUCCESS, store.saveInfo(jobs[j], file, true));
        }
        for (int j = 0; j < 2; j++) {
            WaitSendInfo job = store.newRecord();
            assertEquals(ResultCode.MRET_SUCCESS, store.loadRecord(jobs[j], job));
            MessageInfo file = store.newInfo();
            StringBuilder failed = new StringBuilder();
            assertEquals(ResultCode.MRET_SUCCESS, job.openPrimary(0));
            try {
                while (job.fetchPageCounted(file, false, false, false, null))
                    failed.append(file.getName()).append(';');
            } finally {
                job.releasePrimary();
            }
            assertEquals("file-" + j + ".bin;", failed.toString());
        }
    }
}
