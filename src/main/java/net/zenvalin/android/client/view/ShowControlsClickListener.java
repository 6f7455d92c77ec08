/*
 * Click handler that starts a request on the music player activity by passing true to
 * startRequest.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class ShowControlsClickListener implements View.OnClickListener {
	final SFLMusicPlayerActivity activity;

	ShowControlsClickListener(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		activity.startRequest(true);
	}
}
