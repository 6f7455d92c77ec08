/*
 * Reports a cancelled or failed ExtractTaskAction transfer as a notification and as an alert. The
 * message is built by buildErrorMessage from the result code, file name and remote path. The title
 * depends on whether the code is MRET_ERR_CANCELED. Retry goes to TransferCancelRetryListener.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class TransferCancelDialog implements Runnable {
	final ExtractTaskAction owner;
	private final ResultCode result;

	TransferCancelDialog(ExtractTaskAction extractTaskAction, ResultCode resultCode) {
		owner = extractTaskAction;
		result = resultCode;
	}

	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {

			// The message and title both read the owner's fields when the dialog is shown, not
			// when this object was built.
			String msg = owner.buildErrorMessage(result, owner.fileName, owner.remotePath);
			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(ResultCode.MRET_ERR_CANCELED == result ? R.string.transfercancel : R.string.transferfail), msg, true);

			AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(ResultCode.MRET_ERR_CANCELED == result ? R.string.transfercancel : R.string.transferfail)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, null)
					.setNeutralButton(R.string.retry, new TransferCancelRetryListener(this))
					.show();
		}
	}
}
