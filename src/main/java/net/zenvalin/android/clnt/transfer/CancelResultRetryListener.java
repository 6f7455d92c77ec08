/*
 * Handles the Retry button of the cancel-or-fail result dialog. It resets the transfer's retry
 * count and stored state, marks its task pending, then calls start().
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.ExternalStorage;

class CancelResultRetryListener implements DialogInterface.OnClickListener
{
	final TransferCancelResultDialog owner;

	CancelResultRetryListener(TransferCancelResultDialog gy1) {
		owner = gy1;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.transfer.retryCount = 0;
		// With task id 0 nothing is removed and canStart is left unchanged.
		if (owner.transfer.taskId != 0) {
			ExternalStorage.getInstance().removeEntry(owner.transfer.taskId);
			owner.transfer.canStart=true;
		}
		ExternalStorage.getInstance().setShortResult((short)owner.transfer.taskId, ResultCode.MRET_PENDING);
		ExternalStorage.getInstance().setShortFlag((short)owner.transfer.taskId, false,false);
		owner.transfer.start();
	}
}
