/*
 * Wraps slot 3 of the activity's pageFailed array as a CancelCallback. The other three slots back
 * the sibling checks, and each poll reads the current value.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

// reports the flag at index 3 of pageFailed
class UserListCancelCheck implements CancelCallback {

	final SFLUserDevListActivity activity;

	UserListCancelCheck(SFLUserDevListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean isCancelled3() {
		return this.activity.pageFailed[3];
	}

	@Override
	public void clearCancel() {
	}

}
