/*
 * Handles the cancel button of the file-exists dialog. It marks the task's stored record as
 * canceled and applies an "all the same" choice to the host. Whatever happens, the thread blocked
 * on the host's waitLock is released in the finally block.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.store.WaitSendInfo;

class ExistCancelClickListener implements DialogInterface.OnClickListener {
    ExistCancelClickListener(FileExistsDialogRunnable owner) {
        this.owner = owner;
        // The id is captured once here, so later changes to host.taskId do not affect which record
        // this listener edits.
        this.transferId = owner.host.taskId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            WaitSendInfo sendInfo = DownloadManager.getInstance().newRecord();
            // For an id of zero or less, the record update and the "all the same" handling are
            // both skipped, but the waiter is still released.
            if (this.transferId > 0) {
                // Choosing cancel for all sets cancelAll and skips an open directory-exists
                // dialog.
                if (((FileCollisionDialog) dialog).isAllTheSameChecked()) {
                    FileExistsDialogRunnable fileExistsDialogRunnable = this.owner;
                    fileExistsDialogRunnable.host.acceptAll = false;
                    ExtractTaskAction extractTaskAction = fileExistsDialogRunnable.host;
                    extractTaskAction.rejectAll = false;
                    extractTaskAction.cancelAll = true;
                    if (extractTaskAction.dirExistsDialog != null) {
                        this.owner.host.dirExistsDialog.clickSkip();
                    }
                }
                synchronized (this.owner.host.storeLock) {
                    // Only a record that loads successfully and is still PENDING becomes
                    // ERR_CANCELED, so an already final result is left alone. storeLock keeps the
                    // load, modify and save steps together.
                    if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) this.transferId, sendInfo) && ResultCode.MRET_PENDING == sendInfo.getLastResult()) {
                        sendInfo.setLastResult(ResultCode.MRET_ERR_CANCELED);
                        DownloadManager.getInstance().saveRecord(sendInfo);
                    }
                }
            }
        } finally {
            // Always release the thread waiting for the user's answer.
            synchronized (this.owner.host.waitLock) {
                ExtractTaskAction extractTaskAction3 = this.owner.host;
                extractTaskAction3.waitFlag = false;
                extractTaskAction3.waitLock.notify();
            }
        }
    }

    final FileExistsDialogRunnable owner;
    int transferId;
}
