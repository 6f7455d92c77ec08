/*
 * Wraps slot 2 of the activity's shared pageFailed array as a CancelCallback. Each isCancelled3
 * call reads the array afresh, so a later change is seen.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

// reports the flag at index 2 of pageFailed
class BookmarkFetchCancelCheck implements CancelCallback {

	final SFLUserDevListActivity activity;

	BookmarkFetchCancelCheck(SFLUserDevListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean isCancelled3() {
		return this.activity.pageFailed[2];
	}

	@Override
	public void clearCancel() {
	}

}
