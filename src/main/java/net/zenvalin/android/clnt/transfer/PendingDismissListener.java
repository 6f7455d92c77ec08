/*
 * Dismiss handler for the collision dialog held in pendingDialog, which works with the multi*
 * choice fields. It clears pendingDialog first. An aborted dialog marks the batch abandoned and
 * releases the ackLock waiter, while a dialog closed without any action clears all three choices
 * and hands the saved name to postCheck.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class PendingDismissListener implements DialogInterface.OnDismissListener {
    final TransferThread owner;
    private String pendingName;

    PendingDismissListener(TransferThread outer) {
        owner = outer;
        pendingName = "";
    }

    /**
     * A null name is ignored, so the previous name, initially the empty string, stays in use.
     */
    public void setPendingName(String name) {
        if (name == null) {
            return;
        }
        pendingName = name;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared in every branch, so pendingDialog never keeps a dialog that has already been
        // dismissed.
        owner.pendingDialog = null;
        FileCollisionDialog dlg = (FileCollisionDialog) dialog;
        if (dlg.isAborted()) {
            owner.multiAbandoned = true;
            synchronized (owner.ackLock) {
                owner.ackPending = false;
                owner.ackLock.notify();
            }
        } else if (!dlg.isActionTaken()) {
            owner.multiOverwrite = false;
            owner.multiRename = false;
            owner.multiSkip = false;
            owner.postCheck(pendingName, false);
        }
    }
}
