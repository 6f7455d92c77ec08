/*
 * Posted by LocalListTask when it sees the launcher's cancelled flag; on the handler thread it
 * ends the request as cancelled.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;

class LocalListCancelRunnable implements Runnable {
	final LocalListTask task;

	LocalListCancelRunnable(LocalListTask owner) {
		task = owner;
	}

	@Override
	public void run() {

		// Clearing busy first means a callback that starts a new listing sees the launcher as
		// idle.
		task.owner.busy = false;

		// we are cancelled
		task.owner.resultSink.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
		// implicit callback
		if (task.callback != null) {
			task.callback.run();
		}
	}
}
