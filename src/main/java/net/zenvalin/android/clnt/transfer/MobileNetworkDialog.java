/*
 * Asks the user whether to carry on over a mobile network. It posts a notification with the
 * question and shows a non-cancelable dialog: OK goes to ReconnectListener and Cancel goes to
 * CancelTransferListener, both bound to the same task action.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class MobileNetworkDialog implements Runnable {
	final ExtractTaskAction owner;

	MobileNetworkDialog(ExtractTaskAction extractTaskAction) {
		owner = extractTaskAction;
	}

	@Override
	public void run() {
		// Without a context no dialog is built, so neither listener is attached and the task gets
		// no answer from this prompt.
		if (null != owner.getHost().getContext()) {

			String msg = owner.getHost().getContext().getResources().getString(R.string.usemobilenetwork_confirm_msg);
			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.notify), msg, true);

			AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(R.string.notify)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new ReconnectListener(owner))
					.setNegativeButton(R.string.cancel, new CancelTransferListener(owner))
					.show();
		}
	}
}
