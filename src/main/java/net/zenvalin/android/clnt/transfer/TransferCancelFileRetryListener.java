/*
 * Retry handler for the file-cancel dialog. It resets the action to stage 0, registers the task as
 * pending again, marks retryPending, sets the result to pending, clears the short flag and calls
 * retry.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

class TransferCancelFileRetryListener implements DialogInterface.OnClickListener {
	final TransferCancelFileDialog owner;

	TransferCancelFileRetryListener(TransferCancelFileDialog transferCancelFileDialog) {
		owner = transferCancelFileDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.owner.stage = 0;
		if (0 != owner.owner.taskId) {
			DownloadManager.getInstance().addPendingId(owner.owner.taskId);
			owner.owner.pendingAdded = true;
		}
		// Among the retry listeners in this document, only this one also sets retryPending before
		// retry.
		owner.owner.retryPending = true;
		DownloadManager.getInstance().setShortResult((short)owner.owner.taskId, ResultCode.MRET_PENDING);
		DownloadManager.getInstance().setShortFlag((short)owner.owner.taskId, false, false);
		owner.owner.retry();
	}
}
