/*
 * Cancel callback that reports the request as cancelled once the activity is finishing or flagged
 * destroyed. clearCancel has no effect.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

class PlayerControlCallback implements CancelCallback {
	final SFLMusicPlayerActivity activity;

	PlayerControlCallback(final SFLMusicPlayerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public boolean isCancelled3() {
		return activity.isFinishing() || activity.destroyed;
	}

	@Override
	public void clearCancel() {
	}

}
