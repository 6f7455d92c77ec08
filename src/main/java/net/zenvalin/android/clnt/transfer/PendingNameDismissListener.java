/*
 * Dismiss handler for the dialog held in collisionDialog, which it clears first. An aborted dialog
 * marks the pending work abandoned, sets ready, and wakes the readyLock waiter. A dialog closed
 * without any action clears overwriteSet and renameSet and passes the saved name to postPath.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class PendingNameDismissListener implements DialogInterface.OnDismissListener {
    final TransferThread owner;
    private String pendingName;

    PendingNameDismissListener(TransferThread outer) {
        owner = outer;
        pendingName = "";
    }

    /**
     * A null name is ignored, keeping the previous name, which starts as the empty string.
     */
    public void setPendingName(String name) {
        if (name == null) {
            return;
        }
        pendingName = name;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared before the branches, so later clicks are not forwarded to a dialog that has been
        // dismissed.
        owner.collisionDialog = null;
        FileCollisionDialog dlg = (FileCollisionDialog) dialog;
        if (dlg.isAborted()) {
            owner.abandonedPending = true;
            synchronized (owner.readyLock) {
                owner.ready = true;
                owner.readyLock.notify();
            }
        } else if (!dlg.isActionTaken()) {
            owner.overwriteSet = false;
            owner.renameSet = false;
            owner.postPath(pendingName);
        }
    }
}
