/*
 * Handles the Retry button of the transfer-failed dialog. It resets the owning task's attempt
 * count, re-queues its task id with DownloadManager, marks that id pending, clears its two flags
 * and then restarts the task.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

class FailRetryListener implements DialogInterface.OnClickListener {

    final TransferFailRetryDialog parent;

    FailRetryListener(TransferFailRetryDialog parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dlg, int id) {
        // Zeroing attempts before restart gives the retried task a fresh attempt count.
        parent.transfer.attempts = 0;
        if (parent.transfer.taskId != 0) {
            DownloadManager.getInstance().addPendingId(parent.transfer.taskId);
            parent.transfer.restarted = true;
        }
        // The result and flags are reset even when taskId is 0, keyed by taskId cast to short.
        DownloadManager.getInstance().setShortResult((short)parent.transfer.taskId, ResultCode.MRET_PENDING);
        DownloadManager.getInstance().setShortFlag((short)parent.transfer.taskId, false, false);
        parent.transfer.restart();
    }
}
