/*
 * Variant of the stop-by-error report that uses the notify title, makes the alert non-cancelable,
 * and picks its path from rootPath and dirPath alone.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class TransferStopByErrorNotice implements Runnable
{
	final SendNearFileWork transfer;

	TransferStopByErrorNotice(SendNearFileWork ge1) {
		transfer = ge1;
	}

	@Override
	public void run() {
		if (transfer.getHost().getContext() == null) {
			return;
		}

		// rootPath wins whenever it is non-empty, and currentFile is not consulted, unlike in
		// TransferStopByErrorDialog.
		String path = transfer.rootPath.isEmpty() ? transfer.dirPath : transfer.rootPath;
		String msg;

		msg = transfer.getHost().getContext().getResources().getString(R.string.transferstopbyerror_msg_f,path);
		transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(), transfer.getHost().getContext().getResources().getString(R.string.notify), msg, true);
		{
			AlertDialog.Builder b = new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.notify).setMessage(msg).setCancelable(false).setPositiveButton(R.string.ok,null);
			b.show();
		}
	}
}
