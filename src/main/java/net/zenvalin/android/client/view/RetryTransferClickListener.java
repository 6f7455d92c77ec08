/*
 * Retries a finished history transfer when its dialog button is clicked. Only GET, PUT, CP and MV
 * jobs get a TransferTask, and all four are built with the same arguments. The job record is
 * marked pending, not ready and active, then saved through the task manager. The task starts only
 * if that save succeeds and the list is refreshed. A null job is ignored, and every other outcome
 * shows the retry failure alert.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.clnt.transfer.TransferTask;
import net.zenvalin.android.clnt.transfer.AbstractTransferTask;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.MessageInfo;

/**
 * Listener for retry transfer click on history screen.
 */
class RetryTransferClickListener implements DialogInterface.OnClickListener {
    final SFLSubJobHistoryActivity activity;
    /**
     * Id used both to build the task and to save the job.
     */
    short subJobId = 0;
    MessageInfo job = null;
    CommandType transferType = CommandType.NONE;
    /**
     * Set during a click, so a second click that comes in before the first finishes is ignored.
     */
    boolean inProgress = false;

    /**
     * Creates instance of RetryTransferClickListener.
     * @param activity SFLSubJobHistoryActivity instance
     * @param transferType Type of the transfer.
     * @param jobId Job ID
     * @param job MessageInfo object of the transfer.
     */
    RetryTransferClickListener(SFLSubJobHistoryActivity activity, CommandType transferType, short jobId, MessageInfo job) {
        this.activity = activity;
        this.transferType = transferType;
        this.subJobId = jobId;
        this.job = job;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A null job or a click already in progress returns without any effect.
        if( (job == null) || inProgress )
            return;

        inProgress = true;
        // The job's page count is passed to the new task as its total.
        int total = job.getPageCount();
        AbstractTransferTask task = null;

        if( CommandType.GET == transferType ){
            task = new TransferTask(activity.getApp(), subJobId, total, true, true);
        }else if( CommandType.PUT == transferType ){
            task = new TransferTask(activity.getApp(), subJobId, total, true, true);
        }else if( (CommandType.CP == transferType) || (CommandType.MV == transferType) ){
            // Any other transfer type leaves task null and falls through to the failure alert.
            task = new TransferTask(activity.getApp(), subJobId, total, true, true);
        }

        //do update job, run task
        if( null != task ){
            // The job is updated before the task starts, so the history list shows it as pending
            // right away.
            job.setReady(false);
            job.setStatus(ResultCode.MRET_PENDING);
            job.setActive(true);
            // A failed save stops here, so the task is never started for a job that was not
            // updated.
            if( ResultCode.MRET_SUCCESS == activity.taskManager.saveInfo(subJobId, job, false) ){
                if( null != activity.historyAdapter )
                    activity.historyAdapter.notifyDataSetChanged();
                task.start();
                inProgress = false;
                return;
            }

        }

        //show error message box
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.notify)
                .setMessage(Html.fromHtml(activity.getResources().getString(R.string.retry_fail_msg)))
                .setPositiveButton(R.string.ok, null)
                .show();
        // Cleared after the alert so that a later click can retry again.
        inProgress = false;
    }
}
