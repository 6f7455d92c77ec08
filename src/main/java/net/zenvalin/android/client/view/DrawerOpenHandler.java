/*
 * When the album drawer opens, shows the base name of the current song's file in the drawer's
 * filename label, taken from the player service's song info.
 */
package net.zenvalin.android.client.view;

import android.widget.SlidingDrawer;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.service.StringHolder;

class DrawerOpenHandler implements SlidingDrawer.OnDrawerOpenListener {
	final SFLMusicPlayerActivity activity;
	/**
	 * Reused holder that getSongInfo fills on each drawer open, so no new holder is made per call.
	 */
	StringHolder songInfo ;
	DrawerOpenHandler(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
		this.songInfo = new StringHolder();
	}

	@Override
	public void onDrawerOpened() {
		//get filename and update textview
		final TextView songNameText = (TextView)activity.albumDrawer.findViewById(R.id.sflmusicplayer_filename);
		final int pos = activity.playerService.getCurrentIndex();
		final boolean exists = activity.playerService.getSongInfo(pos, songInfo);
		// An empty label is shown when getSongInfo reports no entry for the index, rather than a
		// name left in the holder from an earlier call.
		songNameText.setText(exists ? TextUtil.baseName(songInfo.third) : "");
	}
}
