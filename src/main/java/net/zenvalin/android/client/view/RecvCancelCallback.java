/*
 * Cancel checker for message-list requests. A request counts as cancelled while the activity's
 * loading flag is true, which RecvCancelListener sets after a cancel.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

class RecvCancelCallback implements CancelCallback {
	final SFLRecvMsgListActivity activity;
			
	RecvCancelCallback(final SFLRecvMsgListActivity act) {
		activity = act;
	}

	@Override
	public boolean isCancelled3() {
		return activity.loading;
	}
	
	@Override
	public void clearCancel() {
	}
}
