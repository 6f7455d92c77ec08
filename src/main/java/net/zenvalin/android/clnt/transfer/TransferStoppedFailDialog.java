/*
 * Tells the user that the transfer stopped because of an error with the owner's current file. It
 * posts a notification and shows an alert under the transfer-failed title, which, unlike
 * TransferStoppedErrorAlert, can be cancelled.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class TransferStoppedFailDialog implements java.lang.Runnable {
	final ExtractTaskAction owner;

	TransferStoppedFailDialog(ExtractTaskAction extractTaskAction) {
		owner = extractTaskAction;
	}

	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {
			String msg = owner.getHost().getContext().getResources().getString(R.string.transferstopbyerror_msg_f, owner.fileName);
			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.transferfail), msg, true);

			// The message text matches TransferStoppedErrorAlert; only the title and the
			// cancelable setting differ.
			AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(R.string.transferfail)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}
}
