/*
 * Runs when the request dialog is cancelled. It closes the dialog and, under fileLock, asks the
 * running request in dataSource to cancel. If that cancel succeeds or msgLoader still has a
 * pending request, it sets loading and reopens the dialog until the work stops.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class RecvCancelListener implements DialogInterface.OnCancelListener {
	final SFLRecvMsgListActivity activity;
	
	RecvCancelListener(final SFLRecvMsgListActivity act) {
		activity = act;
	}
	
	@Override
	public void onCancel(final DialogInterface dlg) {
		boolean canceled = false;
		activity.dismissRequestDialog();

		synchronized (activity.fileLock) {
			if (activity.dataSource != null) {
				canceled = activity.dataSource.cancel();
			}
		}

		if (activity.msgLoader!=null && activity.msgLoader.hasPendingRequest()) {
			canceled = true;
		}

		if (canceled) {
			activity.loading = true;	// wait for the real stop
			activity.showRequestDialog(-1L);
		}
	}
}
