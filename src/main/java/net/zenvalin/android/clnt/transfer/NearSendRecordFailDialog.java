package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * Shows the transfer failure dialog for host.dirPath. Retry is offered unless the listener reports
 * it was cancelled.
 */
class NearSendRecordFailDialog implements Runnable {

	NearSendRecordFailDialog(SendNearFileWork parent) {
		host = parent;
		fileName = host.dirPath;
	}

	public void run() {
		// Nothing is shown without a context.
		if (host.getHost().getContext() != null) {
			String msg = host.getHost().getContext().getResources().getString(R.string.transferfail_msg_f, fileName);
			host.showNotification(host.getHost().getContext(), host.getHost().getContext(),
					host.getHost().getContext().getResources().getString(R.string.transferfail), msg, true);
			AlertDialog.Builder builder = new AlertDialog.Builder(host.getHost().getContext()).
				setTitle(R.string.transferfail).setMessage(msg).
				setPositiveButton(R.string.ok, null);
			if (host.listener != null && host.listener.isCancelled())
				;
			else {
				builder.setNeutralButton(R.string.retry, new NearSendRecordRetryListener(this));
			}
			builder.show();
		}
	}

	final SendNearFileWork host;
	String fileName;
}
