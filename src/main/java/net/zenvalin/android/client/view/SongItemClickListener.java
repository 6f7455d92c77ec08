/*
 * Click handler that removes the tapped song from the player's playlist. The song is identified by
 * the Integer tag on the view.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import app.archive.ResultCode;

class SongItemClickListener implements View.OnClickListener {
	final SFLMusicPlayerActivity activity;

	SongItemClickListener(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(final View selected) {
		final Integer selected_id = (Integer)selected.getTag();
		if(selected_id == null || activity.playerService == null)
			return;
		boolean playPrevious = false;
		final boolean sameAsCurrent = selected_id.intValue() == activity.playerService.getCurrentIndex();
		// Removing the current song stops playback first. With more than one album page the
		// previous song is played after removal; otherwise the current path is cleared.
		if(sameAsCurrent) {
			activity.playerService.stopPlayback();
			if(1 < activity.albumAdapter.getCount()) {
				playPrevious = true;
			}else {
				activity.playerService.clearCurrentPath();
			}
		}
		// Both adapters are refreshed only when removal succeeds, but playPrevious still runs if
		// removal fails.
		if(ResultCode.MRET_SUCCESS == activity.playerService.removeSong(selected_id)) {
		if(activity.songAdapter != null)
			activity.songAdapter.notifyDataSetChanged();
		if(activity.albumAdapter != null)
			activity.albumAdapter.notifyDataSetChanged();
		}
		if(playPrevious){
			activity.playPrevious();
		}
	}
}
