/*
 * Click handler that moves the music player activity to the next song through playNext.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class NextClickListener implements View.OnClickListener {
	final SFLMusicPlayerActivity activity;

	NextClickListener(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		activity.playNext();
	}
}
