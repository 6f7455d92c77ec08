/*
 * Cycles the player's repeat mode on each click in the order repeat one, play all, repeat all,
 * then back to repeat one; a null mode from the player starts at repeat one. The button image
 * changes only when the player accepts the new mode, so a refused change leaves both mode and
 * image as they were. The mode is read from the player on every click, so the field carries
 * nothing between clicks.
 */
package net.zenvalin.android.client.common;

import android.view.View;

import net.zenvalin.android.clnt.R;

class RepeatModeListener implements View.OnClickListener {
    final SFLBaseMediaController owner;
    private RepeatMode repeatMode;
    
    RepeatModeListener(SFLBaseMediaController sFLBaseController) {
        this.owner = sFLBaseController;
        this.repeatMode = null;
    }
    
    @Override
    public void onClick(View v) {
        repeatMode = owner.mediaPlayer.getRepeatMode();
        if (null == repeatMode) {
            // If the player refuses, the mode stays null and the image is untouched.
            repeatMode = ( owner.mediaPlayer.setRepeatMode(RepeatMode.MODE_REPEATONE) ) ? 
                    RepeatMode.MODE_REPEATONE : null;
            
            if (null != repeatMode) {
                owner.repeatButton.setBackgroundResource( R.drawable.music_ctl_onerepeat_btn );
            }
        } else if ( RepeatMode.MODE_REPEATONE == repeatMode ) {
            // Example: from repeat one, an accepted change gives play all and the auto play image,
            // while a refused one keeps repeat one.
            repeatMode = ( owner.mediaPlayer.setRepeatMode(RepeatMode.MODE_PLAYALL) ) ? 
                    RepeatMode.MODE_PLAYALL : RepeatMode.MODE_REPEATONE;
            
            if ( RepeatMode.MODE_PLAYALL == repeatMode ) {
                owner.repeatButton.setBackgroundResource( R.drawable.music_ctl_autoplay_btn );
            }
        } else if ( RepeatMode.MODE_PLAYALL == repeatMode ) {
            repeatMode = ( owner.mediaPlayer.setRepeatMode(RepeatMode.MODE_REPEATALL) ) ? 
                    RepeatMode.MODE_REPEATALL : RepeatMode.MODE_PLAYALL;
            
            if ( RepeatMode.MODE_REPEATALL == repeatMode ) {
                owner.repeatButton.setBackgroundResource( R.drawable.music_ctl_repeat_btn );
            }
        } else if ( RepeatMode.MODE_REPEATALL == repeatMode ) {
            repeatMode = ( owner.mediaPlayer.setRepeatMode(RepeatMode.MODE_REPEATONE) ) ? 
                    RepeatMode.MODE_REPEATONE : RepeatMode.MODE_REPEATALL;
            
            if ( RepeatMode.MODE_REPEATONE == repeatMode ) {
                owner.repeatButton.setBackgroundResource( R.drawable.music_ctl_onerepeat_btn );
            }
        } else {
            repeatMode = ( owner.mediaPlayer.setRepeatMode(RepeatMode.MODE_REPEATONE) ) ? 
                    RepeatMode.MODE_REPEATONE : null;

            if (null != repeatMode) {
                owner.repeatButton.setBackgroundResource( R.drawable.music_ctl_onerepeat_btn );
            }
        }
    }
}
