/*
 * Shows a message supplied by the caller for a TransformTask, both as a notification and as an
 * alert with only an OK button.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.text.Html;

import net.zenvalin.android.clnt.R;

class NotifyDialog implements Runnable {
	final TransformTask owner;
	private String  message;

	NotifyDialog(TransformTask transformTask, String message) {
		owner  = transformTask;
		this.message = message;
	}

	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {

			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.notify), message);

			// The dialog renders the message as HTML through Html.fromHtml, while the notification
			// above is given the raw string.
			AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(R.string.notify)
					.setMessage(Html.fromHtml(message))
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}
}
