package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.client.common.InternalStorage;

/**
 * Skip button handler for the dialog shown by FileExistsTask2.
 */
class FileExistsCancelListener2 implements DialogInterface.OnClickListener {
    final FileExistsTask2 owner;
    private final int requestId;
    private final int slot;

    FileExistsCancelListener2(FileExistsTask2 task, int requestId, int slot) {
        owner = task;
        this.requestId = requestId;
        this.slot = slot;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            InternalStorage.processQueue().setResult(requestId, slot, ResultCode.MRET_ERR_CANCELED);
            FileCollisionDialog dlg = (FileCollisionDialog) dialog;
            // With "apply to all" checked, skip is stored as the third choice in the slot's
            // ChoiceFlags, under the resumePath lock.
            if (dlg.isAllTheSameChecked()) {
                synchronized (owner.owner.sendWork.resumePath) {
                    ChoiceFlags flags = owner.owner.sendWork.getChoiceFlags(owner.owner.slotIndex);
                    flags.firstChoice = false;
                    flags.secondChoice = false;
                    flags.thirdChoice = true;
                }
                if (owner.owner.choiceCallback != null) {
                    owner.owner.choiceCallback.chooseThird();
                }
            }
            owner.owner.renameChosen = false;
            owner.owner.overwriteChosen = false;
            owner.owner.skipChosen = true;
        } finally {
            // Runs even if recording the choice throws, so the waiting thread is always released.
            synchronized (owner.owner.waitLock) {
                owner.owner.waiting = false;
                owner.owner.waitLock.notify();
            }
        }
    }
}
