/*
 * Dialog button handler that retries the transfer described by a stored WaitSendInfo record from
 * offset zero. It rebuilds the transfer command from the record's file name and creates a
 * TransferTask for single GET, PUT, CP or MV entries. It then resets the record's offset, paused
 * flag and last result, saves the record through DownloadManager and starts the task once the save
 * succeeds. Any other outcome shows a retry failure alert.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.transfer.TransferTask;
import net.zenvalin.android.clnt.transfer.AbstractTransferTask;
import net.zenvalin.store.WaitSendInfo;

class RetryClickListener implements DialogInterface.OnClickListener {
    final SFLBaseExplorerActivity activity;
    
    WaitSendInfo waitSendInfo;
    /**
     * Keeps a second click from starting another attempt; cleared on both the success return and
     * the alert path.
     */
    boolean busy;
    
    RetryClickListener(SFLBaseExplorerActivity parent, WaitSendInfo item) {
        this.activity = parent;
        
        this.waitSendInfo = null;
        this.busy = false;
        
        this.waitSendInfo = item;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (null != waitSendInfo) {
            if (!busy) {
                busy = true;
                
                short taskId = waitSendInfo.getFileId();
                
                TransferCommand transferCmd = new TransferCommand();
                transferCmd.parseLine(waitSendInfo.getFileName());
                AbstractTransferTask task = null;
                
                // Directory, multi-file or list commands get no task and so end at the failure
                // alert, as do command types other than the four checked.
                boolean isDir = transferCmd.isDirOrMultiOrList();
                if (CommandType.GET == transferCmd.getType()) {
                    if (!isDir) {
                        task = new TransferTask(activity.getApp(),
                                (short)taskId, true, false);
                    }
                } else if (CommandType.PUT == transferCmd.getType()) {
                    if (!isDir) {
                        task = new TransferTask(activity.getApp(),
                                (short)taskId, true, false);
                    }
                } else if (CommandType.CP == transferCmd.getType()
                        || CommandType.MV == transferCmd.getType()) {
                    if (!isDir) {
                        task = new TransferTask(activity.getApp(),
                                (short)taskId, true, false);
                    }
                }
                
                if (null != task) {
                    if (!isDir) {
                        // Since a task exists only for non-directory commands, this reset to 0
                        // runs on every retry that reaches this point.
                        waitSendInfo.setOffset(0L);
                    }
                    waitSendInfo.setPaused(false);
                    waitSendInfo.setLastResult(ResultCode.MRET_PENDING);
                    // The task starts only after the record has been saved with pending status; if
                    // the save fails, the task is never started and the alert is shown.
                    if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().saveRecord(waitSendInfo)) {
                        activity.taskStatusAdapter.notifyDataSetChanged();
                        task.start();
                        busy = false;
                        return;
                    }
                }
                
                (new AlertDialog.Builder(activity))
                 .setTitle(R.string.notify)
                 .setMessage(Html.fromHtml(activity.getResources().getString(R.string.retry_fail_msg)))
                 .setPositiveButton(R.string.ok, null)
                 .show();
                busy = false;
            }
        }
    }
}
