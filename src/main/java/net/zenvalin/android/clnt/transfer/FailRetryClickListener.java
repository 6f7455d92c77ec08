/*
 * Handles the Retry button of the send-failure dialog. It zeroes the retry count, drops the stored
 * entry for a nonzero task, flags a pending retry, resets the stored result to pending and
 * restarts.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.ExternalStorage;

class FailRetryClickListener implements DialogInterface.OnClickListener
{
	final NearSendFileFailDialog owner;

	FailRetryClickListener(NearSendFileFailDialog dialog) {
		owner=dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.transfer.retryCount=0;
		if(owner.transfer.taskId!=0) {
			ExternalStorage.getInstance().removeEntry(owner.transfer.taskId);
			owner.transfer.canStart=true;
		}
		owner.transfer.hasPendingRetry=true;
		// Both storage calls narrow the int task id to a short.
		ExternalStorage.getInstance().setShortResult((short)owner.transfer.taskId,ResultCode.MRET_PENDING);
		ExternalStorage.getInstance().setShortFlag((short)owner.transfer.taskId,false,false);
		owner.transfer.start();
	}
}
