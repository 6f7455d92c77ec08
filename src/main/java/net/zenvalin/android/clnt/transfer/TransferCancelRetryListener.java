/*
 * Retry handler for TransferCancelDialog. It resets the task action to stage 0, registers its task
 * as pending again, sets its result to pending and its short flag to false, and then calls retry.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

class TransferCancelRetryListener implements DialogInterface.OnClickListener {
	final TransferCancelDialog owner;

	TransferCancelRetryListener(TransferCancelDialog transferCancelDialog) {
		owner = transferCancelDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.owner.stage = 0;
		if (0 != owner.owner.taskId) {
			DownloadManager.getInstance().addPendingId(owner.owner.taskId);
			owner.owner.pendingAdded = true;
		}

		// The short cast keeps only the low 16 bits of taskId, and these two calls run even when
		// the id is zero.
		DownloadManager.getInstance().setShortResult((short)owner.owner.taskId, ResultCode.MRET_PENDING);
		DownloadManager.getInstance().setShortFlag((short)owner.owner.taskId, false, false);
		owner.owner.retry();
	}
}
