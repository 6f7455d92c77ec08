/*
 * Dialog button handler that retries the transfer described by a stored WaitSendInfo record. It
 * follows the same steps as RetryClickListener, with two differences: the TransferTask is created
 * with true as its last argument, and the record's offset is left as stored instead of being reset
 * to 0. The record is marked unpaused and pending and saved through DownloadManager, and the task
 * starts only if that save succeeds; otherwise a retry failure alert appears.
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

class RetryGetClickListener implements DialogInterface.OnClickListener {
    final SFLBaseExplorerActivity activity;
    
    WaitSendInfo waitSendInfo;
    /**
     * Blocks re-entry, so a click while an attempt is running is ignored; cleared on both the
     * success return and the alert path.
     */
    boolean busy;
    
    RetryGetClickListener(SFLBaseExplorerActivity parent, WaitSendInfo item) {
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
                
                // Only single-entry GET, PUT, CP and MV commands get a task; directory, multi or
                // list commands and other types fall through to the alert.
                boolean isDir = transferCmd.isDirOrMultiOrList();
                if (CommandType.GET == transferCmd.getType()) {
                    if (!isDir) {
                        task = new TransferTask(activity.getApp(),
                                (short)taskId, true, true);
                    }
                } else if (CommandType.PUT == transferCmd.getType()) {
                    if (!isDir) {
                        task = new TransferTask(activity.getApp(),
                                (short)taskId, true, true);
                    }
                } else if (CommandType.CP == transferCmd.getType()
                        || CommandType.MV == transferCmd.getType()) {
                    if (!isDir) {
                        task = new TransferTask(activity.getApp(),
                                (short)taskId, true, true);
                    }
                }
                
                if (null != task) {
                    // There is no setOffset call here, so the saved offset carries over into the
                    // retried record.
                    waitSendInfo.setPaused(false);
                    waitSendInfo.setLastResult(ResultCode.MRET_PENDING);
                    // If saving fails, the created task is not started.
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
