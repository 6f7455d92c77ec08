/*
 * Runnable that tells the user the transfer's file path is invalid, both as a notification and as
 * an alert with only an OK button. It does nothing once the host has no context.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.text.TextUtils;

import net.zenvalin.android.clnt.R;

class InvalidFilePathDialog implements Runnable
{
	final SendNearFileWork transfer;

	InvalidFilePathDialog(SendNearFileWork ge1) {
		transfer = ge1;
	}

	@Override
	public void run() {
		if (transfer.getHost().getContext() == null) {
			return;
		}

		String path = transfer.dirPath;
		String msg;

		if (TextUtils.isEmpty(path)) {
			msg = transfer.getHost().getContext().getResources().getString(R.string.invalidfilepath_msg);
		} else {
			msg = transfer.getHost().getContext().getResources().getString(R.string.invalidfilepath_msg);
		}
		transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(), transfer.getHost().getContext().getResources().getString(R.string.notify), msg, true);
		// setCancelable(false) means the alert closes only through OK, whose null listener just
		// dismisses it.
		AlertDialog.Builder b = new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.notify).setMessage(msg).setCancelable(false).setPositiveButton(R.string.ok,null);
		b.show();
	}
}
