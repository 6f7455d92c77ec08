/*
 * Retry button handler for the error dialog. It resets the stored record to MRET_PENDING with both
 * flags cleared, resets the task's retry state, and restarts the task.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

class RetryClickListener
        implements android.content.DialogInterface.OnClickListener {
    final ErrorDialogRunnable owner;

    RetryClickListener(ErrorDialogRunnable runnable) {
        owner = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A positive subTaskId selects the long record keyed by both ids; otherwise the short
        // record keyed by taskId is used.
        if (owner.owner.subTaskId > 0) {
            DownloadManager.getInstance().setLongResult(owner.owner.taskId, owner.owner.subTaskId, ResultCode.MRET_PENDING);
            DownloadManager.getInstance().setLongFlag(owner.owner.taskId, owner.owner.subTaskId, false , false );
        } else {
            DownloadManager.getInstance().setShortResult((short) owner.owner.taskId, ResultCode.MRET_PENDING);
            DownloadManager.getInstance().setShortFlag((short) owner.owner.taskId, false , false );
        }
        // The retry counter and keep flags are reset before restart, so restart sees the new
        // values.
        owner.owner.retryCount = 0 ;
        owner.owner.keepSource = true ;
        owner.owner.keepDest = true ;
        // Only a short record is queued again through addPendingId and marked serverCached.
        if (owner.owner.subTaskId == 0) {
            DownloadManager.getInstance().addPendingId(owner.owner.taskId);
            owner.owner.serverCached = true ;
        }
        // restart comes last so that it sees the reset record and fields.
        owner.owner.restart();
    }
}
