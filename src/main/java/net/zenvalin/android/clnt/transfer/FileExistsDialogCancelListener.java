/*
 * Handles the cancel button of the file-exists prompt built by FileExistsDialogTask. For a
 * positive session id it records skip for the transfer's current task, and when "all the same" is
 * checked it also stores skip in the owner's shared per-task choices and presses skip on the
 * companion collision dialog. It then marks a still-pending stored record for that session as
 * canceled. The waiting transfer thread is released through ackLock in every case.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.client.common.InternalStorage;
import net.zenvalin.store.WaitSendInfo;
import app.archive.ResultCode;

class FileExistsDialogCancelListener implements DialogInterface.OnClickListener {
    final FileExistsDialogTask parent;

    int sessionId;

    FileExistsDialogCancelListener(FileExistsDialogTask fileExistsDialogTask) {
        parent = fileExistsDialogTask;
        // Copied once at construction, so a later change of currentTaskId does not change which
        // stored record gets canceled.
        sessionId = parent.task.currentTaskId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        FileCollisionDialog fd;
        ResultCode ret;
        try {
            WaitSendInfo record = InternalStorage.getInstance().newRecord();
            if (sessionId > 0) {
                fd = (FileCollisionDialog) dialogInterface;
                if (fd.isAllTheSameChecked()) {
                    // getFileState does a get and then a put on the shared table, so this lock
                    // keeps the lookup-and-create step atomic against the other choice listeners
                    // that lock the same table.
                    synchronized (parent.task.owner.fileStates) {
                        //user wants to skip every time, as set back the answer set to the current task
                        ChoiceFlags cf = parent.task.owner.getFileState(parent.task.currentTaskId);
                        cf.firstChoice = false;
                        cf.secondChoice = false;
                        cf.thirdChoice = true;
                    }
                    if (parent.task.collisionDialog != null) {
                        parent.task.collisionDialog.clickSkip();
                    }
                }
                parent.task.multiOverwrite = false;
                parent.task.multiRename = false;
                parent.task.multiSkip = true;
                synchronized (parent.task.owner.lock) {
                    ret = InternalStorage.getInstance().loadRecord((short) sessionId, record);
                    // Only a record whose last result is still pending is rewritten; a failed load
                    // or an already finished record is left as stored.
                    if ((ResultCode.MRET_SUCCESS == ret) && (ResultCode.MRET_PENDING == record.getLastResult())) {
                        record.setLastResult(ResultCode.MRET_ERR_CANCELED);
                        //mark the sending as canceled
                        InternalStorage.getInstance().saveRecord(record);
                    }
                }
            }
        } finally {
            // Runs even when storage throws, so the transfer thread blocked on ackLock is always
            // woken, with ackPending cleared before notify so the waiter sees the change.
            synchronized (parent.task.ackLock) {
                parent.task.ackPending = false;
                parent.task.ackLock.notify();
            }
        }
    }
}
