/*
 * Brings the album pager and the drawer's filename label in line with the player service's current
 * song. It then submits the current song key to the position thread, the same thread
 * SearchResultsUpdater takes results from. It returns early when the service, album adapter or
 * pager is missing.
 */
package net.zenvalin.android.client.view;

import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.service.StringHolder;

 class SongInfoUpdater implements Runnable {
	StringHolder songInfo ;
	final SFLMusicPlayerActivity activity;

	SongInfoUpdater(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
		this.songInfo = new StringHolder();
	}

	@Override
	public void run() {
		try {
			if(activity.playerService == null || activity.albumAdapter == null || activity.albumPager == null)
				return;
			final int pos = activity.playerService.getCurrentIndex();
			// The pager moves, with animation, only when its page differs from the current index.
			if(pos != activity.albumPager.getCurrentItem())
				activity.albumPager.setCurrentItem(pos, true);
			final TextView songName = (TextView)activity.albumDrawer.findViewById(R.id.sflmusicplayer_filename);
			// The return value is ignored, so when no info is found the label shows whatever the
			// reused holder last held.
			if(activity.playerService.getSongInfo(pos, songInfo)) {
				//do nothing
			}
			songName.setText(TextUtil.baseName(songInfo.third));
			//** get lyrics/info from server
			activity.positionThread.submitPath(activity.playerService.getCurrentSongKey());
		} catch(Exception e) {
			e.printStackTrace();
		}catch(OutOfMemoryError oe) {
			oe.printStackTrace();
		}
	}

}
