/*
 * Click handler that moves playback 5 seconds back, e.g. from 20000 ms to 15000, then refreshes
 * progress and calls show(3000). Without a player it does nothing.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class RewindListener implements View.OnClickListener {
    final SFLBaseMediaController owner;

    RewindListener(SFLBaseMediaController sFLBaseController) {
        this.owner = sFLBaseController;
    }
    
    @Override
    public void onClick(View v) {
        int pos = 0;

        if ( null == owner.mediaPlayer ) return;
        pos = owner.mediaPlayer.getCurrentPosition();
        pos -= 5000; // milliseconds
        
        owner.mediaPlayer.seekTo(pos);
        owner.updateProgress();
        owner.show( 3000 );
    }
}
