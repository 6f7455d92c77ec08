package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.ExternalStorage;

class NearSendRecordRetryListener implements DialogInterface.OnClickListener {

	NearSendRecordRetryListener(NearSendRecordFailDialog parent) {
		host = parent;
	}

	/**
	 * Retry clears the retry count, marks the task pending and reschedules it before restarting
	 * the work. The task is reset only for a nonzero id.
	 */
	public void onClick(DialogInterface dialog, int which) {
		host.host.retryCount = 0;
		if (host.host.taskId != 0) {
			ExternalStorage.getInstance().removeEntry(host.host.taskId);
			host.host.canStart = true;
		}
		ExternalStorage.getInstance().setShortResult((short)host.host.taskId, ResultCode.MRET_PENDING);
		ExternalStorage.getInstance().setShortFlag((short)host.host.taskId, false, false);
		host.host.start();
	}

	final NearSendRecordFailDialog host;
}
