/*
 * Retry handler for the error dialog. It resets the owning work's retry count and, when a task id
 * exists, removes its ExternalStorage entry and sets canStart. It then flags a pending retry,
 * resets the short result and flag for the task id, and starts the work again.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.ExternalStorage;

class ErrorDialogRetryListener implements DialogInterface.OnClickListener {
    final ErrorDialogTask owner;

    ErrorDialogRetryListener(ErrorDialogTask task) {
        owner = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.owner.retryCount = 0;
        // With a task id of zero there is no stored entry to remove, and canStart keeps its
        // previous value.
        if (owner.owner.taskId != 0) {
            ExternalStorage.getInstance().removeEntry(owner.owner.taskId);
            owner.owner.canStart = true;
        }
        owner.owner.hasPendingRetry = true;
        // These resets happen before start(), so the restarted work begins from a pending result
        // instead of the failure that opened this dialog.
        ExternalStorage.getInstance().setShortResult((short) owner.owner.taskId, ResultCode.MRET_PENDING);
        ExternalStorage.getInstance().setShortFlag((short) owner.owner.taskId, false, false);
        owner.owner.start();
    }
}
