/*
 * On click, asks the player to flip its shuffle state; only if the player accepts does it set the
 * shuffle button's image to match the new state.
 */
package net.zenvalin.android.client.common;

import android.view.View;

import net.zenvalin.android.clnt.R;

class ShuffleListener implements View.OnClickListener {
    final SFLBaseMediaController owner;
    private boolean isShuffleOn;

    ShuffleListener(SFLBaseMediaController sFLBaseController) {
        this.owner = sFLBaseController;
        this.isShuffleOn = false;
    }

    @Override
    public void onClick(View v) {
        // The state is read from the player on every click, so the field carries nothing between
        // clicks.
        isShuffleOn = owner.mediaPlayer.isShuffle();
        
        if ( owner.mediaPlayer.setShuffle( !isShuffleOn ) ) {
            isShuffleOn = !isShuffleOn;
            
            if ( isShuffleOn ) {
                owner.shuffleButton.setBackgroundResource( R.drawable.music_ctl_shuffle_btn );
            }
            else {
                owner.shuffleButton.setBackgroundResource( R.drawable.music_ctl_noshuffle_btn );
            }
        }
    }
}
