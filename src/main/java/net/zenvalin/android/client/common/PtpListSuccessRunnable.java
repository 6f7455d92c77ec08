/*
 * Posted by TransferThread when the remote listing succeeds; on the handler thread it marks
 * success, opens the remote file list activity with the device info and query chain and then runs
 * the caller's callback.
 */
package net.zenvalin.android.client.common;

import android.content.Intent;

import app.archive.ResultCode;

import net.zenvalin.android.client.view.SFLPTPFSFileListActivity;
import net.zenvalin.response.DeviceInfo;

class PtpListSuccessRunnable implements Runnable {
	final TransferThread task;
	private final DeviceInfo deviceInfo;

	PtpListSuccessRunnable(TransferThread owner, DeviceInfo deviceInfo) {
		task = owner;
		this.deviceInfo = deviceInfo;
	}

	@Override
	public void run() {
		task.owner.busy = false;

		task.owner.resultSink.setResCode(ResultCode.MRET_SUCCESS.getCode());

		Intent intent = new Intent(task.owner.context, SFLPTPFSFileListActivity.class);


		// The extras are filled from the thread's deviceId and authToken fields; unlike the cached
		// shortcut in startPtpList, no GOTOPATH is sent and the query chain goes as LISTCTX.
		intent.putExtra("USERID", task.deviceId);
		intent.putExtra("USERNAME", task.authToken);
		intent.putExtra("DEVINFO", deviceInfo);


		intent.putExtra("LISTCTX", task.entries);

		// listener to intent
		if (null != task.owner.intentListener) {
			// The intent listener sees the finished intent just before startActivity, as on the
			// cached path.
			task.owner.intentListener.onIntent(intent);
		}

		task.owner.context.startActivity(intent);

		// implicit callback
		if (task.callback != null) {
			// The callback runs after the activity start, directly on the handler thread.
			task.callback.run();
		}
	}
}
