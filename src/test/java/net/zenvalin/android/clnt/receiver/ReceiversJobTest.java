package net.zenvalin.android.clnt.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.view.KeyEvent;

import java.io.File;

import app.archive.ResultCode;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.service.MusicPlayer;
import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.clnt.service.SFLFileSvrService;
import net.zenvalin.android.clnt.service.ServiceBinder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import start.AppHost;
import standin.Accounts;
import standin.StandIns;

/** The receivers, each reached by its broadcast through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns servers;

    @After
    public void stopServers() throws Exception {
        if (servers != null)
            servers.stop();
    }

    @Test
    public void bootPushAndShutdown() throws Exception {
        servers = new StandIns().start(0, 0);
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        servers.accounts.addUser("bob", "pw-bob", "Bob", "");
        System.setProperty("zenvalin.acenter.host", "127.0.0.1");
        System.setProperty("zenvalin.acenter.port", String.valueOf(servers.accountPort));
        AppPrefs.getInstance().setUserId("alice");
        AppPrefs.getInstance().setPassword("secret1");
        AppPrefs.getInstance().savePersonalInfo();
        AppHost host = new AppHost();
        // the phone registered for push earlier: its session sends the id with setpush
        AppPrefs.getInstance().saveRegistrationId("gcm-reg-7");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Accounts.Device phone = null;
        for (int t = 0; t < 50 && phone == null; t++) {
            host.run(100);
            if (!servers.accounts.devicesOf("alice").isEmpty())
                phone = servers.accounts.devicesOf("alice").get(0);
        }
        assertNotNull("boot: the phone is known to the account server", phone);
        assertFalse(phone.off);

        // a message for the phone, then the push "updatemsg:": fetched, stored, noticed
        servers.accounts.addMessage("bob", phone.upid, "hello alice");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        app.sendBroadcast(push.putExtra("message", "updatemsg:"));
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int t = 0; t < 50 && Shadows.shadowOf(notices).getNotification(1) == null; t++)
            host.run(100);
        assertNotNull("push: the message notice", Shadows.shadowOf(notices).getNotification(1));
        // the file server's session sends setpush on a thread of its own, beside the boot's getupid
        for (int t = 0; t < 50 && phone.pushToken.isEmpty(); t++)
            host.run(100);
        assertEquals("setpush: the phone's push id", "gcm-reg-7", phone.pushToken);

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        for (int t = 0; t < 50 && !phone.off; t++)
            host.run(100);
        assertTrue("shutdown: the phone is signed off", phone.off);
    }

    @Test
    public void alarmAndPushWakeUpsStartTheFileServer() {
        Intent other = new Intent(app, SFLAlarmBroadcastReceiver.class).putExtra("SFLCOMMAND", "other:");
        app.sendBroadcast(other);
        ShadowLooper.idleMainLooper();
        assertEquals(null, Shadows.shadowOf(app).getNextStartedService());

        // the intent ConnectionWorker arms its wake-up alarm with
        Intent wake = new Intent(app, SFLAlarmBroadcastReceiver.class).putExtra("SFLCOMMAND", "wakeup:");
        app.sendBroadcast(wake);
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SFLFileSvrService.class.getName(), started.getComponent().getClassName());
        assertEquals("alarm", started.getStringExtra("WAKETYPE"));

        // a push message "wakeup:"
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        app.sendBroadcast(push.putExtra("message", "wakeup:"));
        ShadowLooper.idleMainLooper();
        started = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SFLFileSvrService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void networkChangeHoldsTheWifiLockOnWifiAlone() {
        ShadowConnectivityManager cm = Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(1, Shadows.shadowOf(wifi).getActiveLockCount());

        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(0, Shadows.shadowOf(wifi).getActiveLockCount());
    }

    @Test
    @Config(shadows = AppHost.RunningServices.class)
    public void mediaButtonsPlayAndPauseThePlayer() throws Exception {
        AppHost host = new AppHost();
        File song = tmp.newFile("song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final MusicPlayer[] player = new MusicPlayer[1];
        app.bindService(new Intent(app, SFLBGService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                player[0] = ((ServiceBinder) binder).getService().getSession();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.run(100);
        assertEquals(ResultCode.MRET_SUCCESS, player[0].addSong(song.getAbsolutePath()));

        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)), null);
        host.run(300);
        assertTrue("play starts the song", player[0].isPlaying());

        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)), null);
        host.run(300);
        assertFalse(player[0].isPlaying());
        assertTrue("pause pauses it", player[0].isPaused());
    }

    @Test
    @Config(shadows = AppHost.RunningServices.class)
    public void thePlayPauseKeyPausesAPlayingSong() throws Exception {
        AppHost host = new AppHost();
        MusicPlayer player = playerWithASong(host, 0);
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        host.run(300);
        assertTrue("play/pause starts the song", player.isPlaying());

        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        host.run(300);
        assertFalse("play/pause pauses it", player.isPlaying());
        assertTrue(player.isPaused());
    }

    @Test
    @Config(shadows = AppHost.RunningServices.class)
    public void aSongPausedWhileItLoadsDoesNotStart() throws Exception {
        AppHost host = new AppHost();
        // the song takes a second to load
        MusicPlayer player = playerWithASong(host, 1000);
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        host.run(100);
        pressKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        host.run(1500);
        assertFalse("the song stays silent once loaded", player.isPlaying());
    }

    private MusicPlayer playerWithASong(AppHost host, int loadMillis) throws Exception {
        File song = tmp.newFile("song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, loadMillis));
        final MusicPlayer[] player = new MusicPlayer[1];
        app.bindService(new Intent(app, SFLBGService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                player[0] = ((ServiceBinder) binder).getService().getSession();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.run(100);
        assertEquals(ResultCode.MRET_SUCCESS, player[0].addSong(song.getAbsolutePath()));
        return player[0];
    }

    private void pressKey(int keyCode) {
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)), null);
    }
}
