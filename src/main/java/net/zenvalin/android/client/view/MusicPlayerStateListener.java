/*
 * Adapts the activity's request callback to the PlaybackStateCallback interface, so playback
 * readiness and request cancellation rest on one shared check.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.PlaybackStateCallback;

 class MusicPlayerStateListener implements PlaybackStateCallback {

	final SFLMusicPlayerActivity activity;

	MusicPlayerStateListener(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean isPlaybackReady() {
		// Ready while the activity's request callback reports no cancel.
		return !activity.requestCallback.isCancelled3();
	}


}
