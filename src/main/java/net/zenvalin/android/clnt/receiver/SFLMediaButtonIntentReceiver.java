/*
 * Controls the shared MusicPlayer from hardware media keys and headset plug events. Callers
 * register it with a context, which also registers it with AudioManager, and later release it or
 * save the context and release it. The non-null context field marks the registered state.
 * onReceive debounces headset plugs onto headsetRunnable, looks up the player from a running
 * SFLBGService on first use, and maps key releases to skip, play, pause or toggle, refreshing the
 * player's notification afterwards.
 */
package net.zenvalin.android.clnt.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.clnt.service.MusicPlayer;
import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.clnt.service.ServiceBinder;
import net.zenvalin.http.NetworkType;

/**
 * Broadcast receiver implementation deals with media button events
 */
public class SFLMediaButtonIntentReceiver extends BroadcastReceiver {

    //--------------------------------------------------------------------------------------------------------------
    Handler handler = new Handler();


    //--------------------------------------------------------------------------------------------------------------
    Context context = null;
    /**
     * Keeps the context that was registered before saveContextAndUnregister, for
     * resumeRegistration. The registered context itself lives in the context field, whose non-null
     * value doubles as the registered flag.
     */
    Context savedContext = null;
    /**
     * Set from register's ignoreFirstBroadcast and cleared by the first headset plug broadcast
     * that follows.
     */
    boolean ignoreNextPlug = false;
    Intent pendingIntent = null;

    //--------------------------------------------------------------------------------------------------------------
    MusicPlayer player = null;

    //--------------------------------------------------------------------------------------------------------------
    private ServiceConnection serviceConnection = new MediaServiceConnection(this);


    //--------------------------------------------------------------------------------------------------------------
    Runnable headsetRunnable = new MediaButtonReleaseTask(this);


    //--------------------------------------------------------------------------------------------------------------
    final void register(Context ctx, boolean ignoreFirstBroadcast) {

        // A non-null context means the receiver is already registered, so a second call is ignored
        // until releaseContext clears it. This keeps the receiver from being registered twice.
        if (context != null) {
            return;
        }

        try {
            context = ctx;
            // Assigning first and then returning on null leaves context null, so a later call can
            // still register.
            if (ctx == null || context == null) {
                return;
            }
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
            // state at once. Passing true lets onReceive skip that first delivery.
            ignoreNextPlug = ignoreFirstBroadcast;
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Registers this class by component name through the AudioManager media button
                // API, in addition to the dynamic filter below.
                am.registerMediaButtonEventReceiver(new ComponentName(context.getPackageName(), this.getClass().getName()));
            }
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            iFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
            // The high priority puts this receiver early in the ordered media button broadcast, so
            // abortBroadcast in onReceive can keep later receivers from seeing the key.
            iFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            context.registerReceiver(this, iFilter);
        }
        catch (Exception e) {
        }

    }

    //--------------------------------------------------------------------------------------------------------------
    final void releaseContext() {
        if (context == null) {
            return;
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // exception is ignored so the media button unregistration and the context reset still
            // happen.
            context.unregisterReceiver(this); //catch IllegalArgument exception
        }
        catch (Exception e) {}

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), this.getClass().getName()));
        }
        // Clearing context marks the receiver as unregistered, so register will run again.
        context = null;
    }




    //--------------------------------------------------------------------------------------------------------------
    private boolean isPlayerActive() {
        // This calls player.startPlayback and returns its boolean result, so a check here also
        // tries to start the current song. skipNext, skipPrevious and startPlayback use it to
        // start a song and learn whether that worked.
        return (player != null && player.startPlayback());
    }

    //--------------------------------------------------------------------------------------------------------------
    private void skipNext() {

        if (player != null) {
            // The old index is kept so a failed start can fall back to the song that was selected
            // before.
            int currentIdx = player.getCurrentIndex();
            player.moveToNext();

            if (!isPlayerActive()) { //media player  not started OK. Check why not started.

                String songKey = player.getCurrentSongKey();
                if(songKey != null) {
                    String imgQuality = ProxyUrlManager.extractQualityParam(songKey);
                    // The start is treated as blocked by settings, not broken, when three things
                    // hold: the song key has a non-empty quality parameter, mobile data use is
                    // off, and the network is mobile. In that case playback stops instead of
                    // reverting.
                    if(imgQuality != null && !imgQuality.isEmpty() && !AppPrefs.getInstance().isUseMobileNetwork() && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
                        player.stopPlayback();
                        return;
                    }
                }

                // For any other failure the previous song is selected again. Example: at index 4,
                // moveToNext goes to 5, the start fails on Wi-Fi, and index 4 is reselected.
                player.selectSong(currentIdx); // go back to the previously selected song
            }

        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private void skipPrevious() {
        if (player != null) {
            int currentIdx = player.getCurrentIndex();
            player.moveToPrevious();

            // This follows the same steps as skipNext, but moves backward. A blocked start stops
            // playback, and any other failure reselects the previous index.
            if (!isPlayerActive()) { //media player  not started OK. Check why not started.
                String songKey = player.getCurrentSongKey();
                if(songKey != null) {
                    String imgQuality = ProxyUrlManager.extractQualityParam(songKey);
                    if(imgQuality != null && !imgQuality.isEmpty() && !AppPrefs.getInstance().isUseMobileNetwork() && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
                        player.stopPlayback();
                        return;
                    }
                }
                player.selectSong(currentIdx); // go back to the previously selected song
            }

        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public void resumeRegistration() {
        // Registers again with the context saved by saveContextAndUnregister. If nothing was
        // saved, register gets null and does nothing.
        registerDefault(savedContext);
    }

    //--------------------------------------------------------------------------------------------------------------
    public void registerDefault(Context ctx) {
        register(ctx, false); //do not ignore first broadcast
    }

    //--------------------------------------------------------------------------------------------------------------
    public void saveContextAndUnregister() {
        // Saving first matters, because releaseContext clears context. If nothing was registered,
        // savedContext becomes null.
        savedContext = context;
        releaseContext();
    }

    //--------------------------------------------------------------------------------------------------------------
    public void unregister() {
        releaseContext();
    }


    //--------------------------------------------------------------------------------------------------------------
    public void togglePlayback() {
        if (player == null) {
            return;
        }

        // A player that is still preparing is stopped rather than paused. While seeking nothing
        // happens. Otherwise playback is paused.
        if (player.isPreparing()) {
            player.stopPlayback();
        }
        else if (!player.isSeeking()){
            player.pausePlayback();
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public void startPlayback() {
        if (player == null) {
            return;
        }

        // A paused player resumes in place. Otherwise the current song key decides: a non-empty
        // key reselects the current index, and a null or empty key advances with moveToNext.
        if (player.isPaused()) {
            player.resumePlayback();
        }
        else {
            String songKey = player.getCurrentSongKey();
            if (songKey != null && !songKey.isEmpty()) {
                if(songKey != null) {
                    String imgQuality = ProxyUrlManager.extractQualityParam(songKey);
                    // This is the same quality and mobile network gate as skipNext, but it returns
                    // before selecting, so nothing is started.
                    if(imgQuality != null && !imgQuality.isEmpty() && !AppPrefs.getInstance().isUseMobileNetwork() && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
                        return;
                    }
                    player.selectSong(player.getCurrentIndex());
                }
            }
            else {
                player.moveToNext();
            }

            // isPlayerActive makes one more start attempt. If that fails while the player is still
            // preparing or seeking, the player is stopped so it is not left half-started.
            if (!isPlayerActive() && (player.isPreparing() || player.isSeeking())) {
                player.stopPlayback();
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public boolean isPlaybackActive() {
        // Counts preparing and seeking as active, so key handling treats a loading song like one
        // that is playing.
        return (player != null && (player.isPreparing() || player.isSeeking() || player.isPlaying()));
    }


    //--------------------------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null) {
            return;
        }
        try {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Swallows the plug broadcast delivered right after register(ctx, true). Later
                // plugs are handled normally.
                if (ignoreNextPlug) {
                    ignoreNextPlug = false;
                }
                else {
                    // Removing before posting debounces bursts. Several plug events within 500 ms
                    // run headsetRunnable only once, 500 ms after the last of them.
                    handler.removeCallbacks(headsetRunnable);
                    handler.postDelayed(headsetRunnable, 500);
                }
                return;
            }

            if (player == null) {
                // peekService returns a binder only for an SFLBGService that is already running
                // and never starts one. Without it the key is dropped. A player found here is
                // cached in the field for later events.
                IBinder binder = this.peekService(context, new Intent(context, SFLBGService.class));
                if (binder == null) {
                    return;
                }
                SFLBGService s = ((ServiceBinder) binder).getService();
                if (s != null) {
                    player = s.getSession();
                }
                if (player == null) {
                    return;
                }
            }

            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {

                KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return;
                }
                int keycode = event.getKeyCode();

                // Action value 1 is KeyEvent.ACTION_UP, so each key acts on release. The down
                // event still falls through to abortBroadcast.
                if (1 == event.getAction()) {
                    if (event.KEYCODE_MEDIA_PREVIOUS == keycode) {
                        skipPrevious();
                        // The notification is refreshed only while something is preparing, seeking
                        // or playing, and only when player.isReceiverActive is false.
                        if (isPlaybackActive() && !player.isReceiverActive()) {
                            player.updateNotification(null, null);
                        }
                    } else if (event.KEYCODE_MEDIA_NEXT == keycode) {
                        skipNext();
                        if (isPlaybackActive() && !player.isReceiverActive()) {
                            player.updateNotification(null, null);
                        }
                    } else if (event.KEYCODE_MEDIA_PAUSE == keycode) {
                        // PAUSE acts only while playback is active. It goes through
                        // togglePlayback, so a preparing player is stopped and a seeking one is
                        // left alone.
                        if (isPlaybackActive()) {
                            this.togglePlayback();
                        }
                    } else if (event.KEYCODE_MEDIA_PLAY == keycode) {
                        // PLAY starts only from an inactive state, so repeated presses do not
                        // restart the current song.
                        if (!isPlaybackActive()) {
                            this.startPlayback();
                        }
                        if (isPlaybackActive() && !player.isReceiverActive()) {
                            player.updateNotification(null, null);
                        }
                    } else if (event.KEYCODE_MEDIA_PLAY_PAUSE == keycode) {
                        // PLAY_PAUSE toggles. An active player is paused or stopped, and an
                        // inactive one is started or resumed.
                        if (isPlaybackActive()) {
                            this.togglePlayback();
                        } else {
                            this.startPlayback();
                        }
                        if (isPlaybackActive() && !player.isReceiverActive()) {
                            player.updateNotification(null, null);
                        }
                    } else if (event.KEYCODE_HEADSETHOOK == keycode) {
                        // The headset button behaves exactly like PLAY_PAUSE.
                        if (isPlaybackActive()) {
                            this.togglePlayback();
                        } else {
                            this.startPlayback();
                        }
                        if (isPlaybackActive() && !player.isReceiverActive()) {
                            player.updateNotification(null, null);
                        }
                    }
                }

                // Every media button event that gets this far is consumed, including key-down
                // events and keys not handled above.
                this.abortBroadcast(); //prevent other receivers from being notified

            }
        }
        catch (Exception e) {
        }

    }

}
