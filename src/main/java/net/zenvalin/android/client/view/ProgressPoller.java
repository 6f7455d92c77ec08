package net.zenvalin.android.client.view;

import app.archive.IoUtils;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.TransferStats;
import net.zenvalin.store.WaitSendInfo;

/**
 * The Class ProgressPoller.
 */
class ProgressPoller implements Runnable {
        
	/** The total size. */
	long totalSize = 0;
	
	/** The task Id */
	int taskId = 0;
	
	/** The last progress. */
	long lastProgress = 0;
	

	/**
	 * Instantiates a new progress poller.
	 *
	 * @param activity the activity
	 * @param totalSize the total size
	 * @param taskId the task id
	 */
	ProgressPoller(final SFLPTPFSFileListActivity activity,final long totalSize, final int taskId) {
		this.totalSize = totalSize;
		this.taskId = taskId;
		this.activity = activity;
	}
	
	/** Progress info holder */
	TransferStats progressInfo = new TransferStats();
	
	final SFLPTPFSFileListActivity activity;

	/**
	 * Shows the task's progress and polls again a second later, until the task has ended.
	 */
	@Override
	public void run() {
		// The id is cast to short, so ids above 32767 wrap.
		DownloadManager.getInstance().getShortStats((short)taskId, progressInfo);
		long progress = progressInfo.startTime;
		
		boolean finished = false;
		// A negative state sends the poller to the wait info; anything other than PENDING there
		// ends polling.
		if (progressInfo.lastOffset < 0) {
			WaitSendInfo pendInfo = DownloadManager.getInstance().newRecord();
			DownloadManager.getInstance().loadRecord((short)taskId, pendInfo);
			finished = (ResultCode.MRET_PENDING != pendInfo.getLastResult());
		}
		if (totalSize > 0xffffffffL) {
			progress = progress >> 32;
		}
		if (!finished) {
			// The UI is updated only when progress has grown.
			if (lastProgress < progress) {
				IoUtils.reportMessage(">>>Progress TaskID : " + taskId + ", Progress : " + progress);
				// The int cast keeps the low 32 bits and the mask clears the sign bit, so
				// 0x80000005 shows as 5.
				activity.setProgressValue((int) (progress & Integer.MAX_VALUE));

				lastProgress = progress;
			}
			// The poller reposts itself every 1000 ms and stops only once finished; while the
			// state stays non-negative, it keeps polling.
			activity.getListHandler().postDelayed(this, 1000);
		}
	}

}
