/*
 * Wraps slot 0 of the activity's pageFailed array as a CancelCallback. Nothing is cached, so each
 * poll returns the slot's current value.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

// reports the flag at index 0 of pageFailed
class ForegroundWorkCancelCheck implements CancelCallback {

	final SFLUserDevListActivity activity;

	ForegroundWorkCancelCheck(SFLUserDevListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean isCancelled3() {
		return this.activity.pageFailed[0];
	}

	@Override
	public void clearCancel() {
	}

}
