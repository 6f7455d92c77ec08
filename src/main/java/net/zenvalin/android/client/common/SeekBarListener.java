package net.zenvalin.android.client.common;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final SFLBaseMediaController owner;

	SeekBarListener( SFLBaseMediaController sFLBaseController ){
		this.owner = sFLBaseController;
	}
	
    /**
     * Message 2 drives progress updates. Removing it and setting dragging keeps them from moving
     * the bar under the finger.
     */
    @Override
    public void onStartTrackingTouch( SeekBar bar ){
        owner.show( 3600000 );
        owner.dragging = true;
        // Remove the update progress message so that it doesn't interfere
        owner.handler.removeMessages( 2 );
    }
    
    @Override
    public void onProgressChanged( SeekBar bar, int progress, boolean action ){
        long delta = 0;

        if ( null == owner.mediaPlayer || !action ){
            // No player, or the change did not come from the user
            return;
        }
        
        // Progress is treated as parts per 1000 and multiplied in long to avoid int overflow:
        // duration 240000 with progress 250 seeks to 60000.
        delta = owner.mediaPlayer.getDuration();
        delta *= progress;
        // Position is duration * progress / 1000
        delta /= 1000L;        
        owner.mediaPlayer.seekTo( (int)delta );
        
        if ( null != owner.currentTimeView ) {
            owner.currentTimeView.setText( owner.formatTime( (int)delta ) );
        }
    }
    
    /**
     * Message 2 is sent again because it was removed when the drag started.
     */
    @Override
    public void onStopTrackingTouch( SeekBar bar ){
        owner.dragging = false;
        owner.updateProgress();
        owner.updatePlayPauseIcon();
        owner.show( 3000 );
        
        // Ensure the callback handler for playback progress is restarted
        owner.handler.sendEmptyMessage( 2 );
    }
}
