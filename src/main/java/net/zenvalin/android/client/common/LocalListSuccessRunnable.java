/*
 * Posted by LocalListTask once the query chain is built; on the handler thread it marks success,
 * opens the local file list activity with that chain and then runs the caller's callback.
 */
package net.zenvalin.android.client.common;

import android.content.Intent;

import app.archive.ResultCode;

import net.zenvalin.android.client.view.SFLLocalFSFileListActivity;

class LocalListSuccessRunnable implements Runnable {
	final LocalListTask task;

	LocalListSuccessRunnable(LocalListTask owner) {
		task = owner;
	}

	@Override
	public void run() {

		task.owner.busy = false;

		task.owner.resultSink.setResCode(ResultCode.MRET_SUCCESS.getCode());

		Intent intent = new Intent(task.owner.context, SFLLocalFSFileListActivity.class);


		intent.putExtra("USERID", task.userId);
		intent.putExtra("USERNAME", task.userName);
		// Unlike the cached shortcut, which passes the cached DeviceInfo and GOTOPATH, this passes
		// the device info filled in the launcher constructor and the query chain as LISTCTX.
		intent.putExtra("DEVINFO", task.owner.deviceInfoStore);
		// The chain runs from the root query down to the deepest requested directory, in that
		// order.
		intent.putExtra("LISTCTX", task.entries);

		// listener to intent
		if (null != task.owner.intentListener) {
			task.owner.intentListener.onIntent(intent);
		}

		task.owner.context.startActivity(intent);

		// implicit callback
		if (task.callback != null) {
			// Here the callback runs after startActivity, directly on the handler thread, rather
			// than being posted.
			task.callback.run();
		}
	}
}
