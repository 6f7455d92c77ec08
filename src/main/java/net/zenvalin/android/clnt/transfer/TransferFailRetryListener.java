/*
 * Retry handler for TransferFailDialog. It resets the task action to stage 0, registers its task
 * as pending again, sets the result to pending and the short flag to false, and then calls retry.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

class TransferFailRetryListener implements DialogInterface.OnClickListener {
	final TransferFailDialog owner;

	TransferFailRetryListener(TransferFailDialog transferFailDialog) {
		owner = transferFailDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.owner.stage = 0;
		// A task id of zero is left out of the pending list and pendingAdded stays unchanged.
		if (0 != owner.owner.taskId) {
			DownloadManager.getInstance().addPendingId(owner.owner.taskId);
			owner.owner.pendingAdded = true;
		}

		DownloadManager.getInstance().setShortResult((short)owner.owner.taskId, ResultCode.MRET_PENDING);
		DownloadManager.getInstance().setShortFlag((short)owner.owner.taskId, false, false);
		owner.owner.retry();
	}
}
