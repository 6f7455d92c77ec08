/*
 * Click handler that jumps playback 15 seconds ahead, then refreshes progress and calls show(3000)
 * on the controller; e.g. at 62000 ms it seeks to 77000. Without a player it does nothing.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class ForwardListener implements View.OnClickListener {
    final SFLBaseMediaController owner;

    ForwardListener(SFLBaseMediaController sFLBaseController) {
        this.owner = sFLBaseController;
    }
    
    @Override
    public void onClick(View v) {
        int pos = 0;

        if ( null == owner.mediaPlayer ) return;
        pos = owner.mediaPlayer.getCurrentPosition();
        pos += 15000; // milliseconds
        
        owner.mediaPlayer.seekTo( pos );
        owner.updateProgress();
        owner.show( 3000 );
    }
}
