/*
 * Warns the user that a file path is invalid. It posts a notification and shows a non-cancelable
 * alert with only an OK button. Nothing is shown when the host has no context.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.text.TextUtils;

import net.zenvalin.android.clnt.R;

class InvalidPathDialog implements Runnable {
	final ExtractTaskAction owner;

	InvalidPathDialog(ExtractTaskAction extractTaskAction) {
		owner = extractTaskAction;
	}

	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {
			// One msg string feeds both the notification and the dialog, so the two always show
			// the same text.
			String msg;

			if (TextUtils.isEmpty(owner.fileName)) {
				msg = owner.getHost().getContext().getResources().getString(R.string.invalidfilepath_msg);
			} else {
				msg = owner.getHost().getContext().getResources().getString(R.string.invalidfilepath_msg);
			}

			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.notify), msg, true);

			AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(R.string.notify)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}
}
