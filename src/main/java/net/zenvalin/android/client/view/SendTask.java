/*
 * Runnable that carries the arguments for a retry prompt. run asks the activity to show its retry
 * dialog with the request id, start index, path, count, transfer state and list adapter stored
 * here. setArgs lets one instance be reused with new values before it is posted again.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.DownloadManager;

class SendTask implements Runnable {

	final SFLNearDevSendActivity activity;
	int requestId = 0;
	int startIndex = 0;
	String path = "";
	int count = 0;
	DownloadManager transfer = null;
	SendSubtaskListAdapter adapter = null;
	
	public SendTask(SFLNearDevSendActivity activity, int reqId, int startId, String path, int cnt, DownloadManager transfer, SendSubtaskListAdapter adapter) {
		this.activity = activity;
		setArgs(reqId, startId, path, cnt, transfer, adapter);
	}

	public void setArgs(int reqId, int startId, String path, int cnt, DownloadManager transfer, SendSubtaskListAdapter adapter) {
		this.requestId = reqId;
		this.startIndex = startId;
		this.path = path;
		this.count = cnt;
		this.transfer = transfer;
		this.adapter = adapter;
	}
	
	@Override
	public void run() {
		activity.showRetryDialog(this.requestId, startIndex, path, count, transfer, adapter);
	}
}
