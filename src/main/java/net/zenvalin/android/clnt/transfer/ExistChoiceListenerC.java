/*
 * Overwrite button handler for the file-exists dialog built by PutFileExistsTask, reporting
 * through the last* fields. With "apply to all" checked it remembers overwrite for the current
 * task under the fileStates lock and clicks overwrite on owner.collisionDialog if one is set. It
 * then sets lastOverwrite, clears lastRename and lastSkip, and releases the thread waiting on
 * ackLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class ExistChoiceListenerC implements DialogInterface.OnClickListener {
    final TransferThread owner;
    boolean handled;

    ExistChoiceListenerC(TransferThread outer) {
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
                flags.firstChoice = true;
                flags.secondChoice = false;
                flags.thirdChoice = false;
            }
            if (owner.collisionDialog != null) {
                owner.collisionDialog.clickOverwrite();
            }
        }
        // The choice is recorded even without "apply to all", so the waiting thread always finds
        // exactly one last* field true after this click.
        owner.lastOverwrite = true;
        owner.lastRename = false;
        owner.lastSkip = false;
        // ackPending is cleared under ackLock before notify, so the woken waiter reads it false.
        synchronized (owner.ackLock) {
            owner.ackPending = false;
            owner.ackLock.notify();
        }
    }
}
