/*
 * Posted by TransferThread on failure; on the handler thread it clears busy, stores the error code
 * in resultSink and runs the caller's callback.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;

class PtpListErrorRunnable implements Runnable {
	final TransferThread task;
	private final ResultCode errorCode;

	PtpListErrorRunnable(TransferThread owner, ResultCode errorCode) {
		task = owner;
		this.errorCode = errorCode;
	}

	@Override
	public void run() {
		task.owner.busy = false;

		// error
		if (errorCode == null) {
			task.owner.resultSink.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
		}
		else {
			task.owner.resultSink.setResCode(errorCode.getCode());
		}

		// implicit callback
		if (task.callback != null) {
			task.callback.run();
		}
	}
}
