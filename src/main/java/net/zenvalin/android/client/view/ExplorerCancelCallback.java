/*
 * Cancel checker for explorer requests. While the activity has a refresh pending, it schedules a
 * RetryDelayTask on the UI thread and reports the request as cancelled.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

class ExplorerCancelCallback implements CancelCallback {
	final SFLBaseExplorerActivity activity;

	ExplorerCancelCallback(final SFLBaseExplorerActivity act) {
		activity = act;
	}

	@Override
	public boolean isCancelled3() {
		if (activity.pendingRefresh) {
			activity.runOnUiThread(new RetryDelayTask(this));
			return true;
		}

		return false;
	}

	@Override
	public void clearCancel() {
	}
}
