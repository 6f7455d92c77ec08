/*
 * Shows why an ExtractTaskAction transfer ended, as both a notification and an alert. The text
 * comes from the owner's buildErrorMessage. The title is the cancel string for MRET_ERR_CANCELED
 * and the fail string for any other code. The Retry button goes to
 * TransferCancelDetailRetryListener.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class TransferCancelDetailDialog implements Runnable {
	final ExtractTaskAction owner;
	private final ResultCode result;

	TransferCancelDetailDialog(ExtractTaskAction extractTaskAction, ResultCode resultCode) {
		owner = extractTaskAction;
		result = resultCode;
	}

	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {

			String msg = owner.buildErrorMessage(result, owner.fileName, owner.remotePath);
			// The title is chosen here and again in the dialog builder, so changing the rule means
			// changing both places.
			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(ResultCode.MRET_ERR_CANCELED == result ? R.string.transfercancel : R.string.transferfail), msg, true);

			AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(ResultCode.MRET_ERR_CANCELED == result ? R.string.transfercancel : R.string.transferfail)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, null)
					.setNeutralButton(R.string.retry, new TransferCancelDetailRetryListener(this))
					.show();

		}
	}
}
