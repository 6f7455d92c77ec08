/*
 * Click handler that moves the music player activity back to the previous song through
 * playPrevious.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class RepeatClickListener implements View.OnClickListener {
	final SFLMusicPlayerActivity activity;

	RepeatClickListener(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
			activity.playPrevious();
	}
}
