package net.zenvalin.android.client.common;

/**
 * <p>
 * Playback control used by the media controller.
 * </p>
 */
public interface MediaControl  {
    /**
     * Seek to the specified time position.
     * @param progress The time position to seek to, in millisecond
     */
    void seekTo( int progress );
    
    /**
     * Set the repeat mode.
     * @param newMode Mode to set for Media Play All, Repeat, or Repeat One modes
     * @return true if mode was successfully set; otherwise false
     */
    boolean setRepeatMode( RepeatMode newMode );
    
    /**
     * Set shuffle state to new state
     * @param on true=on, false=off
     * @return true if the state was set; otherwise false
     */
    boolean setShuffle( boolean on );
    
    /**
     * @return true if the playlist is shown, false otherwise
     */
    boolean isPlaylistShown();
    
    /**
     * @return album art state used when the playlist is shown
     */
    boolean isAlbumArtEnabled();
    
    /**
     * @return album art state used when the playlist is hidden
     */
    boolean isAlbumArtShown();

    /**
     * @return true if shuffle is enabled, false otherwise
     */
    boolean isShuffle();
    
    /**
     * Get current playback mode; all, repeat all, or repeat one
     * @return Current RepeatMode or <code>null</code> if unknown
     */
    RepeatMode getRepeatMode();
    
    /**
     * Start the media file play back
     */
    void play();
    
    /**
     * Pause the media file play back
     */
    void pause();
    
    /**
     * Get total duration for media being played back by the instance
     * @return total duration of the media file, unit is millisecond
     */
    int getDuration();
    
    /**
     * Get the current position
     * @return the current position
     */
    int getCurrentPosition();
    
    /**
     * Determine whether the controller is performing playback
     * @return <code>true</code> if media is playing, <code>false</code> otherwise
     */
    boolean isPlaying();
    
    /**
     * @return buffered percentage of the media
     */
    int getBufferPercentage();
    
    /** 
     * Indicate whether the current streaming instance can be paused
     * 
     * @return true if it can be paused; otherwise false
     */
    boolean canPause();
    
    /**
     * Indicate whether the current streaming instance can be
     * seeked backward
     *
     * @return <code>true</code> if the media can be seeked backward, otherwise <code>false</code>
     */
    boolean canSeekBackward();
    
    /**
     * Indicate whether the current streaming instance can be
     * seeked forward
     *
     * @return <code>true</code> if the media can be seeked forward, otherwise <code>false</code>
     */
    boolean canSeekForward();
}
