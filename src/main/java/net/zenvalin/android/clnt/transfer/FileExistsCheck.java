/*
 * Reacts to a transfer target that already exists. When the host has a context, it posts a
 * notification and shows a collision dialog. That dialog's overwrite button restarts the task
 * through FileExistsOverwriteListener, and its skip button marks the job through
 * FileExistsCancelListener. Without a context no dialog can be shown, so the job record gets the
 * already-exists error directly.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.WaitSendInfo;

/**
 * @brief Check routine for a file with the same name
 */
class FileExistsCheck implements Runnable {
	final TransformTask owner;

	FileExistsCheck(TransformTask transformTask) {
		owner = transformTask;
	}

	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run() {
		if (null != owner.getHost().getContext()) {
			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(), owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_file_exist), owner.filePath);

			// The dialog cannot be cancelled and hides the rename and apply-to-all options, so the
			// user must choose overwrite or cancel, and one of the two listeners always decides
			// the outcome.
			FileCollisionDialog dialog = new FileCollisionDialog(owner.getHost().getContext())
					.setTitleResId(R.string.confirm)
					.setDismissCallback(owner.dismissListener)
					.setMessage(owner.getHost().getContext().getResources().getString(R.string.streamingfile_existalready_msg_f, owner.filePath))
					.setCancelableOption(false)
					.setHideAllCheckbox(true)
					.setHideRename(true)
					.setOverwriteText(R.string.overwrite)
					.setOverwriteListener(new FileExistsOverwriteListener(owner))
					.setSkipText(R.string.cancel)
					.setSkipListener(new FileExistsCancelListener(this));

			dialog.show();
		} else {
			// Does the same record update as FileExistsCancelListener: a pending record gets
			// MRET_ERR_EXIST_ALREADY and any other result is left alone.
			if (owner.jobId > 0) {
				WaitSendInfo job = DownloadManager.getInstance().newRecord();
				if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord(owner.jobId, job)) {
					if (ResultCode.MRET_PENDING == job.getLastResult()) {
						job.setLastResult(ResultCode.MRET_ERR_EXIST_ALREADY);
						DownloadManager.getInstance().saveRecord(job);
					}
				}
			}
		}
	}
}
