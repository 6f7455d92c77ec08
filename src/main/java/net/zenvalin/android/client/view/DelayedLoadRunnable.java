/*
 * Runnable that, when its count is zero or below, queues the position and request id on a download
 * manager, and then hands the position, count and manager to the activity's onStepResult. A
 * positive count skips the queueing but still reports.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.DownloadManager;

/**
 * @class DelayedLoadRunnable
 * @brief count가 0 이하이면 로더에 등록한 뒤 결과를 activity에 전달하는 Runnable
 */
class DelayedLoadRunnable implements Runnable {
	final SFLBaseActivity activity;
	int position;
	int count;
	long requestId;
	private final DownloadManager dataLoader;

	DelayedLoadRunnable(SFLBaseActivity activity, int position, int count, long requestId, DownloadManager loader) {
		super();
		this.activity = activity;
		dataLoader = loader;
		this.position = position;
		this.count = count;
		this.requestId = requestId;
	}

	@Override
	public void run() {
		DownloadManager loader = dataLoader;
		// The manager passed to the constructor wins; the shared DownloadManager instance is
		// fetched only when none was given, and only on the path that needs to enqueue.
		if (0 >= count) {
			if (null == loader) {
				loader = DownloadManager.getInstance();
			}
			loader.enqueue(position, requestId);
		}
		// Runs for every count, so with a positive count and no given manager, onStepResult
		// receives null as the loader.
		activity.onStepResult(position, count, loader);
	}
}
