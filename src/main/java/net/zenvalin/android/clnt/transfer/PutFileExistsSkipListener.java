/*
 * Records a skip for one request slot. It stores MRET_ERR_CANCELED as that slot's long result in
 * InternalStorage and, with "apply to all" checked, forwards a skip click to collisionDialog. It
 * then sets lastSkip and clears lastOverwrite and lastRename. The handler reaches TransferThread
 * state through owner.owner and the per-task flags through owner.owner.owner.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.client.common.InternalStorage;

/**
 * Skip button handler for the dialog shown by PutFileExistsTask.
 */
class PutFileExistsSkipListener implements DialogInterface.OnClickListener {
    /**
     * requestId and slot name the InternalStorage result this button answers; PutFileExistsTask
     * marked that result MRET_PENDING before showing the dialog.
     */
    final PutFileExistsTask owner;
    private final int requestId;
    private final int slot;

    PutFileExistsSkipListener(PutFileExistsTask task, int requestId, int slot) {
        owner = task;
        this.requestId = requestId;
        this.slot = slot;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The acknowledgement sits in finally, so the thread blocked on ackLock is released even
        // if storing the result or casting the dialog throws.
        try {
            // A skipped file is reported for this request and slot as a cancelled result.
            InternalStorage.getInstance().setLongResult(requestId, slot, ResultCode.MRET_ERR_CANCELED);
            FileCollisionDialog dlg = (FileCollisionDialog) dialog;
            // With "apply to all" checked, skip is stored as the third choice in the slot's
            // ChoiceFlags, under the fileStates lock.
            if (dlg.isAllTheSameChecked()) {
                synchronized (owner.owner.owner.fileStates) {
                    ChoiceFlags flags = owner.owner.owner.getFileState(owner.owner.currentTaskId);
                    flags.firstChoice = false;
                    flags.secondChoice = false;
                    flags.thirdChoice = true;
                }
                if (owner.owner.collisionDialog != null) {
                    owner.owner.collisionDialog.clickSkip();
                }
            }
            owner.owner.lastRename = false;
            owner.owner.lastOverwrite = false;
            owner.owner.lastSkip = true;
        } finally {
            synchronized (owner.owner.ackLock) {
                owner.owner.ackPending = false;
                owner.owner.ackLock.notify();
            }
        }
    }
}
