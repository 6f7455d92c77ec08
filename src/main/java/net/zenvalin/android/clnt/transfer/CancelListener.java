/*
 * Handles a cancel-dialog click by recording a canceled result for the transfer task's download
 * entry. A sub-task entry is set directly; otherwise the stored record is loaded, checked and
 * saved back.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.WaitSendInfo;

/**
 * {@link DialogInterface.OnClickListener} listener implementation for {@link TransferTask} events
 * <p>Marks the task's entry as not paused and with a 'canceled' result
 */
class CancelListener
        implements DialogInterface.OnClickListener
{
    final TransferTask task;

    boolean clicked;

    CancelListener(final TransferTask _parent)
    {
        this.task = _parent;
        this.clicked =false;
    }

    @Override
    public void onClick(final DialogInterface di, final int id)
    {
        // Skips a click that arrives while an earlier one is still being handled, and is cleared
        // at the end so later clicks run.
        if (!clicked)
        {
            clicked = true;
            if (task.subTaskId != 0)
            {
                DownloadManager.getInstance().setLongResult(task.taskId, task.subTaskId, ResultCode.MRET_ERR_CANCELED);
            }
            else if (task.taskId > 0)
            {
                // load the stored entry and mark it canceled unless it already finished
                final WaitSendInfo info = DownloadManager.getInstance().newRecord();

                // Only an entry that loaded and has not already finished, as done or as succeeded,
                // is marked canceled.
                if (app.archive.ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) task.taskId, info)
                        && app.archive.ResultCode.MRET_ERR_DONE.getCode() != info.getResultCode()
                        && app.archive.ResultCode.MRET_SUCCESS.getCode() != info.getResultCode())
                {
                    info.setPaused(false);
                    info.setLastResult(app.archive.ResultCode.MRET_ERR_CANCELED);

                    int ncount = 0;
                    // Retries the save after each failure while the counter, checked from 0
                    // upward, is at most 5, so saveRecord runs at most seven times.
                    while ((app.archive.ResultCode.MRET_SUCCESS != DownloadManager.getInstance().saveRecord(info)) && (ncount++ <= 5))
                    {
                        ;
                    }
                }
            }
            clicked = false;
        }
    }
}
