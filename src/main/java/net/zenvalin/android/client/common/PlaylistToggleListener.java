/*
 * On click, picks the info button's image from the player's playlist and album art state: the
 * playlist image when the result is true, the album art image otherwise.
 */
package net.zenvalin.android.client.common;

import android.view.View;

import net.zenvalin.android.clnt.R;

class PlaylistToggleListener implements View.OnClickListener {
	final SFLBaseMediaController owner;
	private boolean isPlaylistShown;
	
	PlaylistToggleListener( SFLBaseMediaController sFLBaseController ){
		this.owner = sFLBaseController;
		this.isPlaylistShown = false;
	}
	
	@Override
	public void onClick(View v){
		// When the playlist is hidden, the result is isAlbumArtShown; when it is shown, the result
		// is the inverse of isAlbumArtEnabled.
		isPlaylistShown = owner.mediaPlayer.isPlaylistShown();
		
		if ( false == isPlaylistShown ){
			isPlaylistShown = owner.mediaPlayer.isAlbumArtShown();
		} else {
			isPlaylistShown = !owner.mediaPlayer.isAlbumArtEnabled();
		}
		
		if ( isPlaylistShown ){
			owner.infoButton.setBackgroundResource( R.drawable.music_ctl_playlist_btn );
		} else {
			owner.infoButton.setBackgroundResource( R.drawable.music_ctl_albumart_btn );
		}
	}
}
