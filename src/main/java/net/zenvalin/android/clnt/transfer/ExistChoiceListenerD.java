/*
 * Rename button handler for the file-exists dialog built by PutFileExistsTask. With "apply to all"
 * checked it remembers rename for the current task and clicks rename on owner.collisionDialog if
 * one is set. In every case it then sets lastRename, clears lastOverwrite and lastSkip, and
 * releases the ackLock waiter.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class ExistChoiceListenerD implements DialogInterface.OnClickListener {
    final TransferThread owner;
    boolean handled;

    ExistChoiceListenerD(TransferThread outer) {
        owner = outer;
        handled = false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Acts only once per instance; PutFileExistsTask builds a new one for each dialog.
        if (handled) {
            return;
        }
        handled = true;
        FileCollisionDialog dlg = (FileCollisionDialog) dialog;
        if (dlg.isAllTheSameChecked()) {
            synchronized (owner.owner.fileStates) {
                ChoiceFlags flags = owner.owner.getFileState(owner.currentTaskId);
                flags.firstChoice = false;
                flags.secondChoice = true;
                flags.thirdChoice = false;
            }
            if (owner.collisionDialog != null) {
                owner.collisionDialog.clickRename();
            }
        }
        // Set regardless of the checkbox, so the waiting thread always sees exactly one last*
        // field true after this click.
        owner.lastRename = true;
        owner.lastOverwrite = false;
        owner.lastSkip = false;
        // ackPending is cleared under ackLock, so the waiter's check and this update cannot
        // interleave.
        synchronized (owner.ackLock) {
            owner.ackPending = false;
            owner.ackLock.notify();
        }
    }
}
