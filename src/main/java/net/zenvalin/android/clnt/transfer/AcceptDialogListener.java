/*
 * Handles the accept choice of a file-collision dialog during a folder transfer. It rewrites the
 * task's stored record so its command line carries the overwrite flag, can make overwrite the
 * standing answer, and then releases the transfer thread blocked on the owner's waitLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.store.WaitSendInfo;

/**
 * Applies overwrite on the first click only, then wakes the thread waiting on waitLock.
 */
class AcceptDialogListener implements
		android.content.DialogInterface.OnClickListener {
	final FolderTransferTask owner;

	// set on the first click; later clicks are ignored
	boolean handled = false;

	AcceptDialogListener(final FolderTransferTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (!this.handled) {
			this.handled = true;

			// mark the pending record for overwrite
			if (owner.taskId > 0) {
				final WaitSendInfo record = DownloadManager.getInstance()
						.newRecord();
				synchronized (owner.resultLock) {
					// Load, change and save all happen under resultLock, so code that takes the
					// same lock cannot interleave with them.
					if (ResultCode.MRET_SUCCESS == DownloadManager
							.getInstance().loadRecord((short)owner.taskId, record)) {
						final TransferCommand command = new TransferCommand();
						command.parseLine(record.getFileName());
						command.setOverwrite(true);
						record.setFileName(command.toString());
						DownloadManager.getInstance().saveRecord(record);
					}
				}
			}

			FileCollisionDialog ncd = (FileCollisionDialog) dialog;

			// With the apply-to-all box ticked, overwrite becomes the owner's standing choice and
			// any open collision dialog is switched to it.
			if (ncd.isAllTheSameChecked()) {
				owner.overwrite = true;
				owner.rename = false;
				owner.skip = false;
				if (owner.collisionDialog != null) {
					owner.collisionDialog.clickOverwrite();
				}
			}
			owner.cancelRequested = false;
			owner.accepted = true;
			owner.declined = false;

			synchronized (owner.waitLock) {
				owner.waiting = false;
				owner.waitLock.notify();
			}
		}
	}
}
