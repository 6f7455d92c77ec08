/*
 * Reports that a TransformTask has finished. It first asks the host to show the result location,
 * then posts a notification and an OK-only alert that name the file path.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.text.Html;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

class StreamingDoneDialog implements Runnable {
	final TransformTask owner;

	StreamingDoneDialog(TransformTask transformTask) {
		owner = transformTask;

	}

	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {
			// The host receives the task's folderPath together with the parent directory of
			// filePath, which TextUtil.parentPath derives.
			owner.getHost().showNotice(owner.folderPath, TextUtil.parentPath(owner.filePath));

			String msg = owner.getHost().getContext().getResources().getString(R.string.mkstreaming_done_msg_f, owner.filePath);

			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.mkstreaming_done), msg);

			// HTML in the formatted message is rendered in this dialog, while the notification
			// gets the plain string.
			AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(R.string.mkstreaming_done)
					.setMessage(Html.fromHtml(msg))
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}
}
