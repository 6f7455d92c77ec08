/*
 * Reports a cancelled transfer of one or several files, as a notification and as an alert. Its
 * Retry button is handled by TransferCancelFileRetryListener.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class TransferCancelFileDialog implements Runnable {
	final ExtractTaskAction owner;
	private final String name;
	private final String subName;
	private final int count;

	TransferCancelFileDialog(ExtractTaskAction extractTaskAction, String name, String subName, int count) {
		owner = extractTaskAction;
		this.name = name;
		this.subName = subName;
		this.count = count;
	}

	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {

			String dispName = name;
			// A non-empty subName switches to the multi-file text, which shows subName and the
			// number of other files. A count of 3 shows 2, and 0 stays 0 instead of becoming -1.
			// subName must not be null.
			if (!subName.isEmpty()) {
				dispName = owner.getHost().getContext().getResources().getString(R.string.multifile_msg_f, subName, count>0?(count-1):count);
			}

            String msg = owner.getHost().getContext().getResources().getString(R.string.transfercancel_msg_f, dispName);
			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.transfercancel), msg, true);

			AlertDialog dialog = new AlertDialog.Builder(owner.getHost().getContext())
					.setTitle(R.string.transfercancel)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, null)
					.setNeutralButton(R.string.retry, new TransferCancelFileRetryListener(this))
					.show();
		}
	}
}
