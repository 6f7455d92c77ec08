package net.zenvalin.android.client.view;

import static net.zenvalin.android.client.view.LocalFilesJobTest.row;
import static net.zenvalin.android.client.view.LocalFilesJobTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.service.MusicPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import start.AppHost;
import start.RunningApp;

/**
 * The music player, opened as the user does: the phone's files, a song of the folder "music" played
 * as a new list. Its controller, the playlist's edit mode, the notification's buttons and the
 * equalizer screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.RunningServices.class, MusicPlayerJobTest.EqualizerEngine.class,
        MusicPlayerJobTest.BassBoostEngine.class })
public class MusicPlayerJobTest extends RunningApp {

    private SFLMusicPlayerActivity player;
    private MusicPlayer service;
    private ListView songs;

    @Before
    public void openThePlayer() throws Exception {
        servers.accounts.addUser("alice", "secret1", "Alice", "");
        File music = new File(Environment.getExternalStorageDirectory(), "music");
        music.mkdirs();
        for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
            writeMp3(new File(music, name));
            // the phone's media engine knows the song: 10 s long, ready at once
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(music, name).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }

        SFLUserDevListActivity devList = (SFLUserDevListActivity) host.logIn("alice", "secret1");
        host.run(1500);
        SFLLocalFSFileListActivity files = phoneFiles(devList, music);
        ListView list = (ListView) files.findViewById(R.id.sflfilelist_list);
        // a.mp3 played as a new list, b.mp3 and c.mp3 added to it
        Intent next = null;
        for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
            tap(list, name);
            MenuDialog mode = (MenuDialog) ShadowDialog.getLatestDialog();
            ListView items = (ListView) mode.findViewById(R.id.sflmenudlg_menulist);
            int at = row(items, files.getString(name.startsWith("a") ? R.string.sflfilelist_play_newlist
                    : R.string.sflfilelist_play_addlist));
            mode.onItemClick(items, null, at, at);
            next = host.nextScreen(files, 5000);
            assertNotNull("the player opens", next);
        }
        player = (SFLMusicPlayerActivity) host.open(next);
        host.run(2000);
        service = player.playerService;
        songs = (ListView) player.findViewById(R.id.sflmusicplayer_songlist);
    }

    private void tap(ListView list, String name) throws Exception {
        int at = row(list, name);
        assertTrue(name + " in " + texts(list), at >= 0);
        list.getOnItemClickListener().onItemClick(list, null, at, at);
        host.run(1000);
    }

    /** A short MPEG-1 layer III stream (silent frames of 128 kbit/s at 44.1 kHz) with an ID3v1 title. */
    private static void writeMp3(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            for (int i = 0; i < 40; i++)
                out.write(frame);
            byte[] tag = new byte[128];
            System.arraycopy("TAG".getBytes("US-ASCII"), 0, tag, 0, 3);
            System.arraycopy("Morning Song".getBytes("US-ASCII"), 0, tag, 3, 12);
            tag[127] = (byte) 0xFF;
            out.write(tag);
        }
    }

    private String playing() {
        return new File(service.getCurrentSongKey()).getName() + (service.isPlaying() ? " playing" : " stopped");
    }

    private String names() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < songs.getAdapter().getCount(); i++)
            b.append(texts(songs.getAdapter().getView(i, null, songs)).split("\\|")[0]).append(' ');
        return b.toString();
    }

    private void click(int id) throws Exception {
        player.findViewById(id).performClick();
        host.run(1000);
    }

    @Test
    public void theControllerPlaysPausesAndSkips() throws Exception {
        assertEquals("a.mp3 b.mp3 c.mp3 ", names());
        // the player starts the list's current song
        assertEquals("a.mp3 playing", playing());
        click(R.id.sflmediacontoller_pause);
        assertEquals("a.mp3 stopped", playing());
        click(R.id.sflmediacontoller_pause);
        assertEquals("a.mp3 playing", playing());
        click(R.id.sflmediacontoller_next);
        assertEquals("b.mp3 playing", playing());
        click(R.id.sflmediacontoller_prev);
        assertEquals("a.mp3 playing", playing());
    }

    /** A finger on the view at x: down at the first y, moved through the others, up at the last. */
    private static void touch(View v, float x, float... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i, action, x, ys[i], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void thePlaylistIsReorderedTrimmedAndSaved() throws Exception {
        click(R.id.sflmusicplayer_listedit);
        // a.mp3 dragged by its handle down to c.mp3's row
        View handle = songs.getChildAt(0).findViewById(R.id.sflmusicplayerlistcell_dragicon);
        int[] h = new int[2], l = new int[2];
        handle.getLocationInWindow(h);
        songs.getLocationInWindow(l);
        float x = h[0] - l[0] + handle.getWidth() / 2f, y = h[1] - l[1] + handle.getHeight() / 2f;
        float y2 = songs.getChildAt(2).getTop() + songs.getChildAt(2).getHeight() / 2f;
        touch(songs, x, y, y2, y2);
        host.run(300);
        assertEquals("b.mp3 c.mp3 a.mp3 ", names());
        // b.mp3's delete button
        songs.getAdapter().getView(0, null, songs).findViewById(R.id.sflmusicplayerlistcell_delete).performClick();
        host.run(300);
        assertEquals("c.mp3 a.mp3 ", names());
        click(R.id.sflmusicplayer_listeditdone);
        // the order kept for the next start
        assertEquals(service.getSongId(0) + "," + service.getSongId(1),
                player.getSharedPreferences("MUSICLIST", 0).getString("LIST", ""));
        // delete all
        click(R.id.sflmusicplayer_listedit);
        click(R.id.sflmusicplayer_listdel);
        assertEquals(0, service.getPlaylistSize());
        assertEquals(View.VISIBLE, player.findViewById(R.id.sflmusicplayer_nosongtv).getVisibility());
    }

    @Test
    public void theNotificationsButtonsSkipPauseAndClose() throws Exception {
        host.leave(player);
        host.run(500);
        NotificationManager nm = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = Shadows.shadowOf(nm).getNotification(AppPrefs.getClientType());
        assertNotNull("the player's notification", note);
        assertEquals(SFLMusicPlayerActivity.class.getName(),
                Shadows.shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        View shown = note.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(player));
        shown.findViewById(R.id.sflmusicplayernoti_next).performClick();
        host.run(1000);
        assertEquals("b.mp3 playing", playing());
        shown.findViewById(R.id.sflmusicplayernoti_prev).performClick();
        host.run(1000);
        assertEquals("a.mp3 playing", playing());
        shown.findViewById(R.id.sflmusicplayernoti_pause).performClick();
        host.run(1000);
        assertEquals("a.mp3 stopped", playing());
        shown.findViewById(R.id.sflmusicplayernoti_close).performClick();
        host.run(1000);
        assertNull(Shadows.shadowOf(nm).getNotification(AppPrefs.getClientType()));
    }

    @Test
    public void theEqualizerSetsBandsPresetAndBassBoost() throws Exception {
        click(R.id.sflmusicplayer_equalizer);
        SFLEqualizerActivity eq = (SFLEqualizerActivity) host.openFrom(player, host.nextScreen(player, 3000));
        host.run(1000);
        assertFalse(eq.isFinishing());
        eq.findViewById(R.id.sflequalizer_equalizer_switch).performClick();
        host.run(300);
        assertTrue(eq.equalizer.getEnabled());
        // the second band's slider pulled up to 80 of 100: +900 mB in -1500..1500
        View band = eq.bandSliders[1];
        touch(band, band.getWidth() / 2f, band.getHeight() / 2f, band.getHeight() * 0.2f);
        host.run(500);
        assertEquals(900, eq.equalizer.getBandLevel((short) 1));
        ((Spinner) eq.findViewById(R.id.sflequalizer_preset)).setSelection(1);
        host.run(500);
        assertEquals(1, eq.equalizer.getCurrentPreset());
        View boost = eq.bassBoostSlider;
        touch(boost, boost.getWidth() * 0.6f, boost.getHeight() / 2f, boost.getHeight() / 2f);
        host.run(500);
        assertTrue(eq.bassBoostSlider.getProgress() > 0);
        assertEquals(eq.bassBoostSlider.getProgress(), eq.bassBoost.getRoundedStrength());
    }

    /** An effect parameter as the engine writes it: shorts, ints and zero-ended names in native order. */
    static Optional<ByteBuffer> value(Object... parts) {
        ByteBuffer v = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
        for (Object o : parts)
            if (o instanceof Short)
                v.putShort((Short) o);
            else if (o instanceof Integer)
                v.putInt((Integer) o);
            else
                v.put(((String) o).getBytes()).put((byte) 0);
        v.flip();
        return Optional.of(v);
    }

    /**
     * The phone's equalizer engine: Robolectric's answers the number of bands (5) and presets (0)
     * alone, and 4 zero bytes for any other parameter, which a short read (the current preset, a
     * band's level) cannot take. This one answers as a handset's 5-band engine.
     */
    @Implements(Equalizer.class)
    public static class EqualizerEngine extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
            switch (p.getInt(0)) {
                case 0: return value((short) 5);                            // bands
                case 1: return value((short) -1500, (short) 1500);          // band level range, mB
                case 3: return value(0);                                    // a band's centre
                case 4: return value(0, 0);                                 // a band's range
                case 6: return value((short) -1);                           // current preset: none
                case 7: return value((short) 2);                            // presets
                case 8: return value(p.getInt(4) == 0 ? "Normal" : "Rock"); // a preset's name
                case 9: return value((short) -1, (short) 5, 0, 0, (short) 0); // properties: no preset, 5 bands at 0
                default: return value((short) 0);                           // a band's level
            }
        }
    }

    /** The bass boost of the same engine: strength supported, none set. */
    @Implements(BassBoost.class)
    public static class BassBoostEngine extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            return param.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == 0 ? value(1) : value((short) 0);
        }
    }
}
