/*
 * Retry handler for the detail dialog. It resets the task action to stage 0, registers its task id
 * as pending again, sets the job's result to pending and its short flag to false, and then calls
 * retry.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

class TransferCancelDetailRetryListener implements DialogInterface.OnClickListener {
	final TransferCancelDetailDialog owner;

	TransferCancelDetailRetryListener(TransferCancelDetailDialog transferCancelDetailDialog) {
		owner = transferCancelDetailDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.owner.stage = 0;
		// A task id of zero is not added to the pending list, but the result and flag calls below
		// still run for it.
		if (0 != owner.owner.taskId) {
			DownloadManager.getInstance().addPendingId(owner.owner.taskId);
			owner.owner.pendingAdded = true;
		}

		// These resets happen before retry, so the restarted transfer begins from a pending
		// result.
		DownloadManager.getInstance().setShortResult((short)owner.owner.taskId, ResultCode.MRET_PENDING);
		DownloadManager.getInstance().setShortFlag((short)owner.owner.taskId, false, false);
		owner.owner.retry();
	}
}
