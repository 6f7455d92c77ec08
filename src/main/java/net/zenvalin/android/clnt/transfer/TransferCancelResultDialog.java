/*
 * Reports a cancelled or failed transfer, choosing the title by whether the result code is
 * MRET_ERR_CANCELED. It offers Retry through CancelResultRetryListener unless the listener reports
 * cancellation.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

/**
 * async notification for transfer cancel or fail
 */
class TransferCancelResultDialog implements Runnable
{
	final SendNearFileWork transfer;
	private final ResultCode result;

	TransferCancelResultDialog(SendNearFileWork ge1,ResultCode j1) {
		transfer = ge1;
		result = j1;
	}

	@Override
	public void run() {
		if (transfer.getHost().getContext() == null) {
			return;
		}
		String msg0;
		// The path shown is dirPath when rootPath is empty, rootPath when dirPath is empty, and
		// otherwise the parent path of currentFile.
		if (transfer.rootPath.isEmpty()) {
			msg0 = transfer.dirPath;
		} else if (transfer.dirPath.isEmpty()) {
			msg0 = transfer.rootPath;
		} else {
			msg0 = TextUtil.parentPath(transfer.currentFile);
		}

		// The same path is passed for both text arguments of getErrorMessage.
		String msg = transfer.getErrorMessage(result, msg0, msg0);

		transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(),
				transfer.getHost().getContext().getResources().getString(ResultCode.MRET_ERR_CANCELED == result ? R.string.transfercancel : R.string.transferfail),
				msg, true);

		AlertDialog.Builder b = new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(ResultCode.MRET_ERR_CANCELED != result ? R.string.transferfail
				: R.string.transfercancel).setMessage(msg).setPositiveButton(R.string.ok,null);
		if (transfer.listener == null || !transfer.listener.isCancelled()) {
			b.setNeutralButton(R.string.retry,new CancelResultRetryListener(this));
		}
		b.show();
	}
}
