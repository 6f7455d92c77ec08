/*
 * Builds the ongoing player notification, with previous, play/pause, next and close buttons, and
 * receives the broadcasts those buttons send. showNotification posts it, registers this receiver
 * for the button action and keeps the notification. updateNotification then rebuilds its views
 * with the cached thumbnail and text, and hideNotification cancels it and unregisters. onReceive
 * reads BtnType 1 to 4, finds the MusicPlayer through a running SFLBGService when needed, and
 * dispatches to skip, toggle or resume logic like the media button receiver's.
 */
package net.zenvalin.android.clnt.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.view.SFLMusicPlayerActivity;
import net.zenvalin.android.clnt.service.MusicPlayer;
import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.clnt.service.ServiceBinder;
import net.zenvalin.http.NetworkType;

/**
 * Broadcast receiver implementation deals with notification button click events
 */
public class SFLMusicPlayerNotiViewEventReceiver extends BroadcastReceiver {

    //--------------------------------------------------------------------------------------------------------------
    MusicPlayer player = null;

    //--------------------------------------------------------------------------------------------------------------
    private boolean registered = false;
    /**
     * This holds the last posted notification. updateNotification gives it fresh RemoteViews
     * and does nothing while this is null.
     */
    private Notification notification = null;
    /**
     * Circle-cropped thumbnail reused by updateNotification when a call passes no new image.
     */
    private Bitmap lastThumb = null;
    /**
     * Description text reused by updateNotification when a call passes none.
     */
    private String lastDesc = null;

    //--------------------------------------------------------------------------------------------------------------
    private boolean isPlayerActive() {
        // This calls player.startPlayback and returns its result, so a check here also tries to
        // start the current song.
        return (player != null && player.startPlayback());
    }

    //--------------------------------------------------------------------------------------------------------------
    private void skipNext() {

        if (player != null) {
            int currentIdx = player.getCurrentIndex();
            player.moveToNext();

            // The start failed, so the code decides between stopping and reverting to the index
            // saved above.
            if (!isPlayerActive()) { //media player  not started OK. Check why not started.

                String songKey = player.getCurrentSongKey();
                if(songKey != null) {
                    String imgQuality = ProxyUrlManager.extractQualityParam(songKey);
                    // A non-empty quality parameter, with mobile data use off and a mobile
                    // network, stops playback instead of reverting.
                    if(imgQuality != null && !imgQuality.isEmpty() && !AppPrefs.getInstance().isUseMobileNetwork() && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
                        player.stopPlayback();
                        return;
                    }
                }

                // For any other failure the previous song is selected again. Example: at index 2,
                // moveToNext goes to 3, the start fails, and index 2 is reselected.
                player.selectSong(currentIdx); // go back to the previously selected song
            }


        }
    }

    //--------------------------------------------------------------------------------------------------------------
    private void skipPrevious() {
        if (player != null) {
            int currentIdx = player.getCurrentIndex();
            player.moveToPrevious();

            // This mirrors skipNext in the other direction: a blocked start stops playback, and
            // any other failure reselects the saved index.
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
    public void hideNotification(Context context) {
        if (context != null) {
            try {
                NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels by the same id that showNotification and updateNotification post under.
                mNotificationManager.cancel(AppPrefs.getClientType());
                // Unregistering when not registered throws. The exception is printed, and
                // registered is still reset below.
                context.unregisterReceiver(this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            registered = false;
        }

    }

    //--------------------------------------------------------------------------------------------------------------
    public void showNotification(Context context, Bitmap thumbImg, String desc) {

        if (context != null) {

            // Set before anything can fail, so isRegistered reports true even if a later step
            // throws.
            registered = true;
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification note;
            RemoteViews contentView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.sflmusicplayernoti);

            Intent alarmIntent = new Intent(context.getApplicationContext(), SFLMusicPlayerActivity.class);

            // Request code for the content PendingIntent. FLAG_UPDATE_CURRENT makes a later call
            // with this code and an equal intent reuse and update the existing PendingIntent.
            int reqId = 1015;
            Intent pIntent = alarmIntent;
            AppPrefs.getInstance().isSessionActive();

            PendingIntent plogIntent = PendingIntent.getActivity(context.getApplicationContext(), reqId, pIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            // Before API 11 the notification is built from the constructor and public fields.
            // Newer versions use NotificationCompat.Builder.
            if (Build.VERSION.SDK_INT < 11) {
                note = new Notification(R.drawable.pop_play_ic_over,null, System.currentTimeMillis());
                note.contentView = contentView;
                note.contentIntent = plogIntent;
            }
            else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext())
                        .setSmallIcon(R.drawable.pop_play_ic_over).setContent(contentView).setContentIntent(plogIntent);
                note = builder.build();
            }
            // FLAG_NO_CLEAR keeps the notification from being removed by clear-all, so it goes
            // away only through hideNotification.
            note.flags |= Notification.FLAG_NO_CLEAR;

            //- Prev Click
            Intent mediaBtnIntent = new Intent("zenvalin.intent.action.MEDIABUTTON");
            Bundle mediaData = new Bundle();
            mediaData.putInt("BtnType", 1);
            mediaBtnIntent.putExtras(mediaData);
            // Each button gets its own request code, 0 to 3. PendingIntents whose intents differ
            // only in extras count as equal, so with a single code all four buttons would carry
            // the same BtnType.
            PendingIntent mediaBtnPIntent = PendingIntent.getBroadcast(context, 0, mediaBtnIntent, 0);
            contentView.setOnClickPendingIntent(R.id.sflmusicplayernoti_prev, mediaBtnPIntent);

            //- Play / Pause
            mediaBtnIntent = new Intent("zenvalin.intent.action.MEDIABUTTON");
            mediaData = new Bundle();
            mediaData.putInt("BtnType", 2);
            mediaBtnIntent.putExtras(mediaData);
            mediaBtnPIntent = PendingIntent.getBroadcast(context, 1, mediaBtnIntent, 0);
            contentView.setOnClickPendingIntent(R.id.sflmusicplayernoti_pause, mediaBtnPIntent);

            //- Next
            mediaBtnIntent = new Intent("zenvalin.intent.action.MEDIABUTTON");
            mediaData = new Bundle();
            mediaData.putInt("BtnType", 3);
            mediaBtnIntent.putExtras(mediaData);
            mediaBtnPIntent = PendingIntent.getBroadcast(context, 2, mediaBtnIntent, 0);
            contentView.setOnClickPendingIntent(R.id.sflmusicplayernoti_next, mediaBtnPIntent);

            //- Close
            mediaBtnIntent = new Intent("zenvalin.intent.action.MEDIABUTTON");
            mediaData = new Bundle();
            mediaData.putInt("BtnType", 4);
            mediaBtnIntent.putExtras(mediaData);
            mediaBtnPIntent = PendingIntent.getBroadcast(context, 3, mediaBtnIntent, 0);
            contentView.setOnClickPendingIntent(R.id.sflmusicplayernoti_close, mediaBtnPIntent);



            // Unlike updateNotification, the caches are overwritten even with null. A later update
            // that passes no thumb then shows none.
            thumbImg = MediaUtils.toCircleBitmap(thumbImg);
            lastThumb = thumbImg;
            lastDesc = desc;
            if (thumbImg != null) {
                contentView.setImageViewBitmap(R.id.sflmusicplayernoti_thumbnail, thumbImg);
            }
            if (desc != null) {
                contentView.setTextViewText(R.id.sflmusicplayernoti_desc, desc);
            }

            // The player is looked up only to pick the play or pause icon. Without a running
            // service, isPlaying is false and the play icon shows.
            if (player == null){
                IBinder binder = this.peekService(context, new Intent(context, SFLBGService.class));
                if (binder != null) {
                    SFLBGService s = ((ServiceBinder) binder).getService();
                    if (s != null) {
                        player = s.getSession();
                    }
                }
            }

            // The pause icon means playback is active, so pressing the button pauses. Otherwise
            // the play icon is shown.
            if (isPlaying()) {
                contentView.setInt(R.id.sflmusicplayernoti_pause, "setBackgroundResource", R.drawable.music_ctl_pause_btn);
            } else {
                contentView.setInt(R.id.sflmusicplayernoti_pause, "setBackgroundResource", R.drawable.music_ctl_play_btn);
            }


            // The id comes from AppPrefs.getClientType(), the same id that hideNotification
            // cancels and updateNotification posts again.
            mNotificationManager.notify(AppPrefs.getClientType(), note);

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("zenvalin.intent.action.MEDIABUTTON");
            // Registers for the button action that the PendingIntents above broadcast, so clicks
            // reach onReceive.
            context.registerReceiver(this, iFilter);


            // Storing the posted notification enables updateNotification.
            notification = note;
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public void updateNotification(Context context, Bitmap thumbImg, String desc, Boolean isPlaying) {

        if (context == null || notification == null) {
            return;
        }

        RemoteViews contentView = notification.contentView;
        if (contentView == null) {
            return;
        }
        // A fresh RemoteViews with the same package and layout replaces the old one, so actions
        // from earlier updates do not pile up. Because of this, the button PendingIntents must be
        // bound again.
        contentView = new RemoteViews(contentView.getPackage(), contentView.getLayoutId());
        bindButtons(context, contentView);
        notification.contentView = contentView;

        // A null thumb or description keeps the cached value. Example: updateNotification(ctx,
        // null, "B", null) keeps the earlier thumbnail and shows B.
        thumbImg = MediaUtils.toCircleBitmap(thumbImg);
        if (thumbImg != null) {
            lastThumb = thumbImg;
        }
        if (desc != null) {
            lastDesc = desc;
        }
        if (lastThumb != null) {
            contentView.setImageViewBitmap(R.id.sflmusicplayernoti_thumbnail, lastThumb);
        }
        if (lastDesc != null) {
            contentView.setTextViewText(R.id.sflmusicplayernoti_desc, lastDesc);
        }

        // A null flag means the caller does not know the state, so it is read from the player,
        // which is looked up first if needed. A non-null flag is used as given.
        if (isPlaying == null) {
            if (player == null){
                IBinder binder = this.peekService(context, new Intent(context, SFLBGService.class));
                if (binder != null) {
                    SFLBGService s = ((ServiceBinder) binder).getService();
                    if (s != null) {
                        player = s.getSession();
                    }
                }
            }
            isPlaying = isPlaying();
        }

        if (isPlaying) {
            contentView.setInt(R.id.sflmusicplayernoti_pause, "setBackgroundResource", R.drawable.music_ctl_pause_btn);
        } else {
            contentView.setInt(R.id.sflmusicplayernoti_pause, "setBackgroundResource", R.drawable.music_ctl_play_btn);
        }


        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id replaces the visible notification in place.
        mNotificationManager.notify(AppPrefs.getClientType(), notification);

    }

    //--------------------------------------------------------------------------------------------------------------
    private void bindButtons(Context context, RemoteViews contentView) {
        // Rebuilds the click intents made in showNotification. Array index i gives request code i
        // and BtnType i + 1, so index 2 binds next to code 2 and BtnType 3, which matches
        // onReceive.
        int[] ids = {R.id.sflmusicplayernoti_prev, R.id.sflmusicplayernoti_pause, R.id.sflmusicplayernoti_next, R.id.sflmusicplayernoti_close};
        for (int i = 0; i < ids.length; i++) {
            Intent mediaBtnIntent = new Intent("zenvalin.intent.action.MEDIABUTTON");
            Bundle mediaData = new Bundle();
            mediaData.putInt("BtnType", i + 1);
            mediaBtnIntent.putExtras(mediaData);
            contentView.setOnClickPendingIntent(ids[i], PendingIntent.getBroadcast(context, i, mediaBtnIntent, 0));
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public boolean isRegistered() {
        // Reflects only show and hide calls. It is true after showNotification and false after
        // hideNotification.
        return registered;
    }

    //--------------------------------------------------------------------------------------------------------------
    public void togglePlayback() {
        if (player == null) {
            return;
        }

        // A preparing player is stopped rather than paused. While seeking nothing happens.
        // Otherwise playback is paused.
        if (player.isPreparing()) {
            player.stopPlayback();
        }
        else if (!player.isSeeking()){
            player.pausePlayback();
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public void playOrResume() {
        if (player == null) {
            return;
        }

        // A paused player resumes. Otherwise a non-empty song key reselects the current index, and
        // a missing key advances with moveToNext.
        if (player.isPaused()) {
            player.resumePlayback();
        }
        else {
            String songKey = player.getCurrentSongKey();
            if (songKey != null && !songKey.isEmpty()) {
                if(songKey != null) {
                    String imgQuality = ProxyUrlManager.extractQualityParam(songKey);
                    // This is the same quality and mobile network gate as skipNext, but it returns
                    // before anything is started.
                    if(imgQuality != null && !imgQuality.isEmpty() && !AppPrefs.getInstance().isUseMobileNetwork() && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
                        return;
                    }
                    player.selectSong(player.getCurrentIndex());
                }
            }
            else {
                player.moveToNext();
            }

            // isPlayerActive makes a final start attempt. If it fails while the player is
            // preparing or seeking, the player is stopped.
            if (!isPlayerActive() && (player.isPreparing() || player.isSeeking())) {
                player.stopPlayback();
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    public boolean isPlaying() {
        // Counts preparing and seeking as playing, which is also what picks the pause icon.
        return (player != null && (player.isPreparing() || player.isSeeking() || player.isPlaying()));
    }

    //--------------------------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null) {
            return;
        }
        try {
            Bundle data = intent.getExtras();
            if (data == null) {
                return;
            }
            // getInt returns 0 when BtnType is missing, and 0 matches no branch below.
            int btnType = data.getInt("BtnType");

            if (player == null) {
                IBinder binder = this.peekService(context, new Intent(context, SFLBGService.class));
                if (binder == null) {
                    // Without a running service or player, only the close button still works, by
                    // removing the notification and unregistering.
                    if (4 == btnType) { //close
                        hideNotification(context);
                    }
                    return;
                }
                SFLBGService s = ((ServiceBinder) binder).getService();
                if (s != null) {
                    player = s.getSession();
                }
                if (player == null) {
                    if (4 == btnType) { //close
                        hideNotification(context);
                    }
                    return;
                }
            }

            if (1 == btnType) { //Prev
                skipPrevious();
            }
            else if (2 == btnType) { //Play-Pause
                if (isPlaying()) {
                    this.togglePlayback();
                } else {
                    this.playOrResume();
                }
                // Only play/pause asks the player to refresh the notification here. Prev and next
                // leave that to the player.
                player.updateNotificationWithFlag(null, null, null);
            }
            else if (3 == btnType) { //Next
                skipNext();
            }
            else if (4 == btnType) { //close
                // With a player present, close pauses or stops through togglePlayback and asks the
                // player to refresh its notification. It does not call hideNotification here.
                this.togglePlayback();
                player.refreshNotification();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
