/*
 * Wraps slot 1 of the activity's pageFailed array as a CancelCallback. The slot is read on every
 * poll, so a flag set while work runs is seen.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

// reports the flag at index 1 of pageFailed
class DevListFetchCancelCheck implements CancelCallback {

	final SFLUserDevListActivity activity;

	DevListFetchCancelCheck(SFLUserDevListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean isCancelled3() {
		return this.activity.pageFailed[1];
	}

	@Override
	public void clearCancel() {
	}

}
