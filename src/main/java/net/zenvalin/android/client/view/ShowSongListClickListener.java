/*
 * Click handler that starts loading on the activity. Right after startLoading returns, it hides
 * the song list frame and shows the no-songs text, the same switch EmptySongListShower makes.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.clnt.R;

class ShowSongListClickListener implements View.OnClickListener {
	final SFLMusicPlayerActivity activity;

	ShowSongListClickListener(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		activity.startLoading();
		final View songFrame = activity.findViewById(R.id.sflmusicplayer_songlistfrm);
		final View noSongsTextFrame = activity.findViewById(R.id.sflmusicplayer_nosongtv);
		songFrame.setVisibility(View.GONE);
		noSongsTextFrame.setVisibility(View.VISIBLE);
	}
}
