/*
 * Tells the user the transfer stopped, naming a path chosen from rootPath, dirPath and the current
 * file, through a notification and an OK-only alert.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

/**
 * async notification for transfer stop for too many error
 */
class TransferStopByErrorDialog implements Runnable
{
	final SendNearFileWork transfer;

	TransferStopByErrorDialog(SendNearFileWork ge1) {
		transfer = ge1;
	}

	@Override
	public void run() {
		if (transfer.getHost().getContext() == null) {
			return;
		}
		String fpath;
		// This is the same path choice as TransferCancelResultDialog: dirPath if rootPath is
		// empty, rootPath if dirPath is empty, else the parent of currentFile.
		if (transfer.rootPath.isEmpty()) {
			fpath = transfer.dirPath;
		} else if (transfer.dirPath.isEmpty()) {
			fpath = transfer.rootPath;
		} else {
			fpath=TextUtil.parentPath(transfer.currentFile);
		}
		String msg = transfer.getHost().getContext().getResources().getString(R.string.transferstopbyerror_msg_f,fpath);
		transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(), transfer.getHost().getContext().getResources().getString(R.string.transferfail), msg, true);

		AlertDialog.Builder b = new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.transferfail).setMessage(msg)
				.setPositiveButton(R.string.ok,null);
		b.show();
	}
}
