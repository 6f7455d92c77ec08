package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.store.WaitSendInfo;

/**
 * The send task shown by SFLNearDevSendActivity: its totals in currentTask, and the per-file
 * results in currentTask.cache. SendCallback feeds it from the transfer thread; the sub-task lists
 * read it through getTask, which copies the state under the currentTask lock.
 */
class SendTaskLoader {

	final SFLNearDevSendActivity activity;
	final SendTaskState currentTask;

	SendTaskLoader(SFLNearDevSendActivity activity) {
		this.activity = activity;
		this.currentTask = new SendTaskState(activity);
		this.currentTask.cache = new SendTaskCache(activity);
	}

	/**
	 * Copies the current task into out when it is task taskId; otherwise null.
	 */
	SendTaskState getTask(int taskId, SendTaskState out) {
		synchronized (currentTask) {
			if (0 >= taskId || taskId != currentTask.taskId || null == out) {
				return null;
			}
			return out.copyFrom(currentTask);
		}
	}

	/**
	 * True while sub-task subtaskId of the current task is being sent.
	 */
	boolean isSubtaskActive(int subtaskId) {
		SendTaskCache cache;
		synchronized (currentTask) {
			cache = currentTask.cache;
		}
		return null != cache && cache.isActive(subtaskId);
	}

	/**
	 * Loads a stored send task (a retry from the job history) and its per-file results.
	 */
	boolean load(int taskId) {
		DownloadManager mgr = ExternalStorage.getInstance();
		WaitSendInfo record = mgr.newRecord();
		if (0 >= taskId || ResultCode.MRET_SUCCESS != mgr.loadRecord((short) taskId, record)) {
			return false;
		}
		synchronized (currentTask) {
			currentTask.taskId = taskId;
			currentTask.taskName = record.getFilePath();
			currentTask.sourcePath = record.getFileName();
			currentTask.totalCount = record.getTotalCount();
			currentTask.subtaskTotal = record.getTotalCount();
			currentTask.totalBytes = record.getFileSize();
			currentTask.finished = ResultCode.MRET_PENDING != record.getLastResult();
			currentTask.session = mgr;
			currentTask.cache.start(taskId, record.getTotalCount(), mgr);
		}
		currentTask.cache.flushResults();
		return true;
	}

	/**
	 * Sends the current task again from where it stopped. False when there is none or it runs.
	 */
	boolean start() {
		int taskId;
		synchronized (currentTask) {
			taskId = currentTask.taskId;
			if (0 >= taskId || !currentTask.finished) {
				return false;
			}
			currentTask.finished = false;
		}
		return activity.resumeSend(taskId);
	}

	/**
	 * Applies the per-file results queued so far and redraws the visible list.
	 */
	void refresh() {
		SendTaskCache cache;
		synchronized (currentTask) {
			cache = currentTask.cache;
		}
		if (null != cache) {
			activity.handler8.post(cache.drainTask);
		}
		activity.refreshUi();
	}

	/**
	 * A new send task was registered by the transfer thread.
	 */
	void addItem(int taskId, String host, int port, boolean isDir, String path, String target, int count, long size,
			DownloadManager transfer) {
		synchronized (currentTask) {
			currentTask.taskId = taskId;
			currentTask.taskName = (null == path || path.isEmpty()) ? target : path;
			currentTask.sourcePath = path;
			currentTask.targetPath = target;
			currentTask.totalCount = count;
			currentTask.subtaskTotal = count;
			currentTask.totalBytes = size;
			currentTask.doneCount = 0;
			currentTask.failCount = 0;
			currentTask.cancelCount = 0;
			currentTask.finished = false;
			currentTask.startTime = System.currentTimeMillis();
			currentTask.session = transfer;
			currentTask.cache.start(taskId, count, transfer);
		}
		activity.taskId = taskId;
		activity.refreshUi();
	}

	/**
	 * A file of the task started: it is shown as active until its result arrives.
	 */
	void setProgress(int taskId, int subtaskId, String fileName, int fileIndex, int fileCount, long fileSize) {
		synchronized (currentTask) {
			if (taskId != currentTask.taskId) {
				return;
			}
			currentTask.currentSubtaskId = subtaskId;
			currentTask.previousPath = currentTask.filePath;
			currentTask.filePath = fileName;
			currentTask.progressShown = true;
			currentTask.cache.markActive(subtaskId);
		}
	}

	/**
	 * A result: for the whole task when isTask is set (counts of done, total, skipped, failed),
	 * otherwise for file subtaskId.
	 */
	void setResult(int taskId, int subtaskId, ResultCode result, boolean isTask, int done, int total, int skipped,
			int failed) {
		synchronized (currentTask) {
			if (taskId != currentTask.taskId) {
				return;
			}
			if (isTask) {
				currentTask.doneCount = done;
				currentTask.cancelCount = skipped;
				currentTask.failCount = failed;
				currentTask.finished = true;
				currentTask.commitCounts();
			} else {
				currentTask.cache.unmarkActive(subtaskId);
				currentTask.cache.enqueueResult(subtaskId, result);
			}
		}
		activity.refreshUi();
	}
}
