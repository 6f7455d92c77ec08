/*
 * Rename button counterpart of ExistChoiceListenerA. On its first click it stores rename as the
 * task's remembered choice and clicks rename on owner.collisionDialog when "apply to all" is
 * checked. It then sets multiRename, clears multiOverwrite and multiSkip, and releases the thread
 * waiting on ackLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class ExistChoiceListenerB implements DialogInterface.OnClickListener {
    final TransferThread owner;
    boolean handled;

    ExistChoiceListenerB(TransferThread outer) {
        owner = outer;
        handled = false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the first click acts, so one dialog yields one acknowledgement.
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
        // Recorded regardless of the checkbox; only the remembered per-task choice needs "apply to
        // all".
        owner.multiRename = true;
        owner.multiOverwrite = false;
        owner.multiSkip = false;
        // Cleared and notified under ackLock, matching the waiter's lock, so the wake-up cannot be
        // missed.
        synchronized (owner.ackLock) {
            owner.ackPending = false;
            owner.ackLock.notify();
        }
    }
}
