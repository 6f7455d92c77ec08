/*
 * Polls a transfer's stats once per second on the list handler and pushes rising progress values
 * to the activity, stopping once the task record is no longer pending.
 */
package net.zenvalin.android.client.view;

import app.archive.IoUtils;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.ArchiveStore;
import net.zenvalin.store.TransferStats;
import net.zenvalin.store.WaitSendInfo;

class ProgressPollRunnable implements Runnable {
	long lastProgress = 0;
	TransferStats taskInfo = new TransferStats();
	long totalSize = 0;
	int taskId = 0;   

	final SFLLocalFSFileListActivity activity;
	
	ProgressPollRunnable(SFLLocalFSFileListActivity localFSFileListActivity, long fileSize, int id) {
		activity = localFSFileListActivity;
		totalSize = fileSize;
		taskId = id;
	}
	
	@Override
	public void run() {
		boolean done = false;
		ArchiveStore.getInstance().getShortStats((short) taskId, taskInfo);
		long progress = taskInfo.startTime;
		
		// A negative lastOffset triggers a check of the stored record; only a last result other
		// than pending stops polling.
		if( taskInfo.lastOffset  < 0) {
			WaitSendInfo info = ArchiveStore.getInstance().newRecord();
			ArchiveStore.getInstance().loadRecord((short) taskId, info);
			if( ResultCode.MRET_PENDING != info.getLastResult() ) {
				done = true; 
			}
		}

		// sizes beyond 32 bits are reported in units of 2^32
		if (totalSize > 4294967295L) {
			progress >>= 32;
		}

		if( !done ) {
			if (lastProgress < progress) {
				IoUtils.reportMessage(">>>Progress TaskID : " + taskId + ", Progress : " + progress);
				// The value is masked to 31 bits to fit an int; the runnable reposts itself while
				// not done, so it stops only through the done check.
				activity.setProgressValue((int) (0x7fffffffL & progress));
				lastProgress = progress;
			}
			activity.getListHandler().postDelayed(this, 1000);
		}
	}
}
