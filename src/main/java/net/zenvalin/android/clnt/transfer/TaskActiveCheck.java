/*
 * Cancel callback for a TransformTask: isCancelled3 reads the DownloadManager short flag for the
 * task's jobId, and clearCancel does nothing.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.clnt.command.CancelCallback;

/**
 * @brief Check routine for job being active or not
 */
class TaskActiveCheck implements CancelCallback {
	final TransformTask owner;

	TaskActiveCheck(TransformTask transformTask) {
		owner = transformTask;
	}

	@Override
	public void clearCancel() {
	}

	@Override
	public boolean isCancelled3() {
		boolean canceled = false;

		// A jobId of zero or below has no record to check, so the method returns false.
		if (owner.jobId > 0) {
			canceled = DownloadManager.getInstance().isShortFlagSet(owner.jobId);
		}

		return canceled;
	}
}
