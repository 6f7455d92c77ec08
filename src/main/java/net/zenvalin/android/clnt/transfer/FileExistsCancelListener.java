/*
 * Handles the skip button of the file-exists dialog. On click it reloads the job's download record
 * and, only while that record is still pending, stores the already-exists error in it.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.WaitSendInfo;

class FileExistsCancelListener implements DialogInterface.OnClickListener {
	final FileExistsCheck owner;
	int  taskId;

	FileExistsCancelListener(FileExistsCheck fileExistsCheck) {
		owner  = fileExistsCheck;
		// The id is copied once at construction, so a later change to the task's jobId does not
		// change which record is updated.
		taskId = owner.owner.jobId;
	}

	/**
	 * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Ids of zero or below have no record. The short cast keeps the low 16 bits, so 40000
		// becomes -25536.
		if (taskId > 0) {
			WaitSendInfo job = DownloadManager.getInstance().newRecord();
			if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short)taskId, job)) {
				// A result that was written earlier is kept; only MRET_PENDING is replaced.
				if (ResultCode.MRET_PENDING == job.getLastResult()) {
					job.setLastResult(ResultCode.MRET_ERR_EXIST_ALREADY);
					DownloadManager.getInstance().saveRecord(job);
				}
			}
		}
	}

}
