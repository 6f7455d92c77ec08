/*
 * Reports a failed transfer, naming the remote path captured at construction, as a notification
 * and as an OK-only alert with no retry.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class TransferFailNoticeDialog implements Runnable {
	final ExtractTaskAction owner;
	String message;

	TransferFailNoticeDialog(ExtractTaskAction extractTaskAction) {
		owner = extractTaskAction;
		// The path is taken at construction, so the message keeps the path the owner held at that
		// moment.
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
					.show();
		}
	}
}
