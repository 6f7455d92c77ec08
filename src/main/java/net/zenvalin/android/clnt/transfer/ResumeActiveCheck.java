/*
 * Cancel callback for an ExtractTaskAction. isCancelled3 reads the DownloadManager short flag for
 * the action's taskId, and clearCancel does nothing.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.clnt.command.CancelCallback;

class ResumeActiveCheck implements CancelCallback {
	final ExtractTaskAction owner;

	ResumeActiveCheck(ExtractTaskAction extractTaskAction) {
		owner = extractTaskAction;
	}

	@Override
	public void clearCancel() {

	}

	@Override
	public boolean isCancelled3() {
		boolean canceled = false;

		// Ids of zero or below always report not cancelled. The short cast keeps only the low 16
		// bits of the id.
		if (owner.taskId > 0) {
			canceled = DownloadManager.getInstance().isShortFlagSet((short)owner.taskId);
		}

		return canceled;
	}
}
