/*
 * Dismiss handler for the file-exists dialog built by PutFileExistsTask. It clears pendingDialog
 * first. An aborted dialog sets abandonedSignal and releases the ackLock waiter. A dialog closed
 * without any action clears all three last* choices and reports the stored request, slot and file
 * name through postStatus with false.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class PutFileExistsDismissListener implements DialogInterface.OnDismissListener {
    final TransferThread owner;
    private int requestId;
    private int slot;
    private String fileName;

    PutFileExistsDismissListener(TransferThread outer) {
        owner = outer;
        requestId = 0;
        slot = 0;
        fileName = "";
    }

    /**
     * requestId and slot are always replaced, but a null fileName keeps the previous name, so one
     * shared listener can carry the name of an earlier prompt.
     */
    public void setTarget(int requestId, int slot, String fileName) {
        this.requestId = requestId;
        this.slot = slot;
        if (fileName != null) {
            this.fileName = fileName;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        owner.pendingDialog = null;
        FileCollisionDialog dlg = (FileCollisionDialog) dialog;
        if (dlg.isAborted()) {
            owner.abandonedSignal = true;
            synchronized (owner.ackLock) {
                owner.ackPending = false;
                owner.ackLock.notify();
            }
        } else if (!dlg.isActionTaken()) {
            owner.lastOverwrite = false;
            owner.lastRename = false;
            owner.lastSkip = false;
            // No button set a choice, so all last* fields are false when postStatus runs for this
            // slot.
            owner.postStatus(requestId, slot, fileName, false);
        }
    }
}
