/*
 * Handles the cancel choice of a folder-transfer dialog by marking the task's stored record as
 * canceled and no longer paused. A record whose result code is already success or MRET_ERR_DONE is
 * left as is, and only the first click on a listener instance has any effect.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.WaitSendInfo;

class CancelDialogListener implements
		android.content.DialogInterface.OnClickListener {
	final FolderTransferTask owner;

	// set on the first click; later clicks are ignored
	boolean handled = false;

	CancelDialogListener(final FolderTransferTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (!this.handled) {
			this.handled = true;

			// mark the pending record as canceled
			if (owner.taskId > 0) {
				int idx = 0;
				final WaitSendInfo record = DownloadManager.getInstance()
						.newRecord();
				synchronized (owner.resultLock) {
					if (ResultCode.MRET_SUCCESS == DownloadManager
							.getInstance().loadRecord((short)owner.taskId, record)
							&& ResultCode.MRET_ERR_DONE.getCode() != record
									.getResultCode()
							&& ResultCode.MRET_SUCCESS.getCode() != record
									.getResultCode()) {
						record.setPaused(false);
						record.setLastResult(ResultCode.MRET_ERR_CANCELED);
						// Saving is retried while it fails, and the loop gives up after the
						// seventh failed attempt.
						while (ResultCode.MRET_SUCCESS != DownloadManager
								.getInstance().saveRecord(record)){
							if (idx++ > 5) {
								break;
							}
						}
					}
				}
			}
		}
	}
}
