/*
 * Applies the overwrite choice from a file-collision dialog. It sets the task's retry flags, marks
 * its download entry pending and wakes the thread waiting on the task's monitor.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;

/**
 * {@link DialogInterface.OnClickListener} listener implementation for {@link TransferTask} events
 * <p>Sets the retry flags, marks the entry pending and wakes the task waiting on its monitor
 */
class OverwriteListener
        implements DialogInterface.OnClickListener
{
    final TransferTask task;
    boolean clicked;

    OverwriteListener(final TransferTask _parent)
    {
        this.task = _parent;
        this.clicked=false;
    }

    @Override
    public void onClick(final DialogInterface di, final int id)
    {
        if (!clicked)
        {
            clicked = true;
            final FileCollisionDialog alertDialog = (FileCollisionDialog) di;
            // When the same-for-all box is checked, the next-file flags also record retry and
            // pendingFlag is cleared; otherwise only the current-file flags change.
            if (alertDialog.isAllTheSameChecked())
            {
                this.task.nextRetryFlag = true;
                this.task.nextSkipFlag = false;
                this.task.pendingFlag = false;
            }
            this.task.retryFlag = true;
            this.task.skipFlag = false;
            this.task.lastSkipFlag = false;

            final int tId = task.taskId;
            final int stId = task.subTaskId;
            if (tId > 0)
            {
                // A positive sub-task id selects the long result keyed by both ids; otherwise the
                // task id, narrowed to short, keys the entry.
                if (stId > 0)
                    DownloadManager.getInstance().setLongResult(tId, stId, ResultCode.MRET_PENDING);
                else
                {
                    DownloadManager.getInstance().setShortResult((short) tId, ResultCode.MRET_PENDING);
                }
            }

            // pendingWait is cleared under the lock before notify, so the woken thread sees the
            // change; notify wakes just one waiter.
            synchronized (this.task.monitor)
            {
                this.task.pendingWait = false;
                this.task.monitor.notify();
            }
            clicked = false;
        }
    }
}
