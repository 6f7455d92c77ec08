package net.zenvalin.android.client.common;

/**
 * Asked whether playback may go on.
 */
public interface PlaybackStateCallback {

    /**
     * @return true while the player may keep playing
     */
    boolean isPlaybackReady();
}
