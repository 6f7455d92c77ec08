/*
 * Handles the Retry button of the cancel dialog. It resets the transfer's retry state, marks the
 * stored task pending with cleared flags, and restarts the transfer.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.ExternalStorage;

class CancelRetryClickListener implements DialogInterface.OnClickListener
{
	final NearSendCancelDialog owner;

	CancelRetryClickListener(NearSendCancelDialog dialog) {
		owner=dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.transfer.retryCount=0;
		if(owner.transfer.taskId!=0) {
			ExternalStorage.getInstance().removeEntry(owner.transfer.taskId);
			owner.transfer.canStart=true;
		}
		// Unlike the cancel-result retry, this also flags the transfer as having a pending retry
		// before restarting it.
		owner.transfer.hasPendingRetry=true;
		ExternalStorage.getInstance().setShortResult((short)owner.transfer.taskId,ResultCode.MRET_PENDING);
		ExternalStorage.getInstance().setShortFlag((short)owner.transfer.taskId,false,false);
		owner.transfer.start();
	}


}
