/*
 * Tells the user that the transfer stopped because of an error with the owner's current file. It
 * posts a notification and shows a non-cancelable alert titled with the notify string.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class TransferStoppedErrorAlert implements Runnable {
	final ExtractTaskAction owner;

	TransferStoppedErrorAlert(ExtractTaskAction extractTaskAction) {
		owner = extractTaskAction;
	}

	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {
			String msg = owner.getHost().getContext().getResources().getString(R.string.transferstopbyerror_msg_f, owner.fileName);
			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.notify), msg, true);

			// Because the alert cannot be cancelled, the back key and taps outside it do not close
			// it; only OK does.
			AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(R.string.notify)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}
}
