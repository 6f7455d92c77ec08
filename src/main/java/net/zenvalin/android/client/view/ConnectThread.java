/*
 * Runs an unshare of one directory off the UI thread. It builds an UnshareDirTask whose result
 * listener is a RemoveShareTask, publishes it as the activity's transferManager, runs it and
 * blocks on its result. The outcome reaches the UI only through RemoveShareTask runnables posted
 * to the activity's list handler. The finally block posts one carrying path_status even after the
 * early return, and a thrown exception first posts an extra one with a failure response.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.UnshareDirTask;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;

class ConnectThread extends Thread {
	final SFLLocalFSFileListActivity activity;
	private String path = "";

	ConnectThread(SFLLocalFSFileListActivity requestSFLLocalFSFileListActivity,String path) {
		this.activity = requestSFLLocalFSFileListActivity;
		this.path = path;
	}

	@Override
	public void run() {
		// Stays false unless the task reports success or cancellation, and the finally block hands
		// it to RemoveShareTask.
		boolean path_status = false;
		try {
			if (path == null) {
				return;
			}
			new ValueResponse();

			// remove shared dir
			CancellableRequest task = new UnshareDirTask(
					activity,
					this.path, true, "");
			task.setResultListener(new RemoveShareTask(
					activity,
					null,
					this.path, false));
			// The task is published under transferLock so other threads see it in transferManager. If
			// the activity is already loading, it is cancelled before it runs.
			synchronized (activity.transferLock) {
				if (activity.isLoading()) {
					task.cancel();
				}
				activity.transferManager = task;
			}
			task.execute();
			BaseResponse response = (BaseResponse) task.getResult();
			if (ResultCode.MRET_SUCCESS.getCode() == response
					.getResCode()) {
				path_status = true;
			} else {
				// Within this group of network, pending and cancel codes only MRET_ERR_CANCELED
				// sets path_status, so a canceled unshare is treated like a finished one and every
				// other code leaves it false.
				if (ResultCode.MRET_ERR_CANCELED
						.getCode() == response.getResCode()
						|| ResultCode.MRET_ERR_PEER_NOT_FOUND
								.getCode() == response.getResCode()
						|| ResultCode.MRET_ERR_CONNECT_FAIL
								.getCode() == response.getResCode()
						|| ResultCode.MRET_ERR_COMMUNICATION
								.getCode() == response.getResCode()
						|| ResultCode.MRET_ERR_PENDING
								.getCode() == response.getResCode()
						|| ResultCode.MRET_PENDING
								.getCode() == response
								.getResCode()) {
					if (ResultCode.MRET_ERR_CANCELED.getCode() == (response
							.getResCode())) {
						path_status = true;
					}
				}
			}
		} catch (Exception e) {
			// The failure response carries the exception text and is posted before the
			// RemoveShareTask from finally.
			BaseResponse result = new ValueResponse();
			result.setResCode(ResultCode.MRET_ERR_FAIL
					.getCode());
			result.setResult(e.getMessage());
			activity.getListHandler().post(new RemoveShareTask(activity, result,
					this.path, false));
		} finally {
			activity.getListHandler().post(new RemoveShareTask(activity, null,
					this.path, path_status));
		}
	}
};
