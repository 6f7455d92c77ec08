/*
 * Click handler for the collision dialog's skip button, which FileExistRunnable labels cancel. It
 * sets the transfer's flags and marks the stored record cancelled if that record is still pending.
 * In every case it releases the worker blocked on monitor. The ids are captured at construction,
 * so later changes to the task's ids do not change which record is updated.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.WaitSendInfo;

class FileExistClickListener
        implements android.content.DialogInterface.OnClickListener {
    final FileExistRunnable owner;
    int srcId;
    int dstId;

    FileExistClickListener(FileExistRunnable runnable) {
        owner = runnable;
        srcId = runnable.owner.taskId;
        dstId = runnable.owner.subTaskId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            FileCollisionDialog collisionDialog = (FileCollisionDialog) dialog;
            if (collisionDialog.isAllTheSameChecked() ) {
                owner.owner.pendingFlag = true ;
                owner.owner.nextRetryFlag = false ;
                owner.owner.nextSkipFlag = false ;
            }
            // These flags are set whether or not apply-to-all is checked.
            owner.owner.lastSkipFlag = true ;
            owner.owner.retryFlag = false ;
            owner.owner.skipFlag = false ;
            // An id of zero or less means no stored record, so no record is marked.
            if (srcId > 0) {
                // A positive subtask id selects the long record keyed by both ids; otherwise the
                // short record keyed by srcId alone is used.
                if (dstId > 0) {
                    IntHolder holder = new IntHolder();
                    // Only a record whose status is still pending is moved to cancelled, so a
                    // result already written is kept.
                    if ((ResultCode.MRET_SUCCESS == DownloadManager.getInstance().readLongStatus(srcId, dstId, holder)) && (holder.count == ResultCode.MRET_PENDING.getCode())) {
                        DownloadManager.getInstance().setLongResult(srcId, dstId, ResultCode.MRET_ERR_CANCELED);
                    }
                } else {
                    WaitSendInfo record = DownloadManager.getInstance().newRecord();
                    if ((ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) srcId, record)) && (ResultCode.MRET_PENDING == record.getLastResult())) {
                        DownloadManager.getInstance().setShortResult((short) srcId, ResultCode.MRET_ERR_CANCELED );
                    }
                    // For a path list, the current entry is cleared and taskId zeroed before the
                    // worker is woken.
                    if (null != owner.owner.pathList) {
                        owner.owner.sourceFilePath = "";
                        owner.owner.taskId = 0 ;
                        synchronized (owner.owner.monitor) {
                            owner.owner.pendingWait = false ;
                            owner.owner.monitor.notify();
                        }
                    }
                }
            }
        } finally {
            // Because this runs in finally, the worker waiting on monitor is released even if the
            // cast or a store call throws.
            synchronized (owner.owner.monitor) {
                owner.owner.pendingWait = false ;
                owner.owner.monitor.notify();
            }
        }
    }
}
