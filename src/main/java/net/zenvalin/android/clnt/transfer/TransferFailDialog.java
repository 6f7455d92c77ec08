/*
 * Reports a failed transfer, naming the remote path captured at construction. It shows a
 * notification and an alert whose Retry button is handled by TransferFailRetryListener.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class TransferFailDialog implements Runnable {
	final ExtractTaskAction owner;
	String message;

	TransferFailDialog(ExtractTaskAction extractTaskAction) {
		owner = extractTaskAction;
		// The path is captured at construction, so a later change to the owner's remotePath does
		// not alter the message.
		message = owner.remotePath;
	}

	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {
			String msg = owner.getHost().getContext().getResources().getString(R.string.transferfail_msg_f, message);
			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.transferfail), msg, true);

			AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(R.string.transferfail)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, null)
					.setNeutralButton(R.string.retry, new TransferFailRetryListener(this))
					.show();
		}
	}
}
