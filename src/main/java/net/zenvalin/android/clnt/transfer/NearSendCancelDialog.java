/*
 * Reports a cancelled send through a notification and an alert, offering Retry through
 * CancelRetryClickListener.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * async notification for transfer cancel
 */
class NearSendCancelDialog implements Runnable
{
	final SendNearFileWork transfer;
	private final String message;
	private final String fileName;
	private final int fileCount;

	NearSendCancelDialog(SendNearFileWork ge1,String msg,String fn,int fc) {
		transfer = ge1;
		message=msg;
		fileName = fn;
		fileCount = fc;
	}

	@Override
	public void run() {
		if (transfer.getHost().getContext() == null) {
			return;
		}
		String msg0 = message;
		String msg1 = msg0;
		// When a file name is given, the plain message is replaced by the multifile string built
		// from the name and fileCount minus one, so 3 becomes 2. A count of 0 is kept at 0 so it
		// never goes negative.
		if (!fileName.isEmpty()) {
			int c = fileCount;
			if (c > 0) {
				c--;
			}
			msg1 = transfer.getHost().getContext().getResources().getString(R.string.multifile_msg_f,fileName,c);
		}

		String msg = transfer.getHost().getContext().getResources().getString(R.string.transfercancel_msg_f,msg1);
		transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(), transfer.getHost().getContext().getResources().getString(R.string.transfercancel), msg, true);

		AlertDialog.Builder b = new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.transfercancel).setMessage(msg)
				.setPositiveButton(R.string.ok,null);
		// Retry is offered unless a listener exists and reports cancellation.
		if (transfer.listener == null || !transfer.listener.isCancelled()) {
			b.setNeutralButton(R.string.retry,new CancelRetryClickListener(this));
		}
		b.show();
	}
}
