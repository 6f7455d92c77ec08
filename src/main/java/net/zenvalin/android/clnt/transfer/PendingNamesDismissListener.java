/*
 * Dismiss handler for a CollisionDialog prompt guarded by pathLock. A closed dialog marks the
 * transfer abandoned and an answered one does not, but both set promptAnswered and wake the
 * pathLock waiter. A dialog dismissed with neither outcome clears promptAnswered and passes the
 * saved name and path back to promptPath.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.CollisionDialog;

class PendingNamesDismissListener implements DialogInterface.OnDismissListener {
    final TransferThread owner;
    private String pendingName;
    private String pendingPath;

    PendingNamesDismissListener(TransferThread outer) {
        owner = outer;
        pendingName = "";
        pendingPath = "";
    }

    /**
     * Each argument is applied on its own: a null name or path keeps that field's previous value,
     * and both start as empty strings.
     */
    public void setPendingNames(String name, String path) {
        if (name != null) {
            pendingName = name;
        }
        if (path != null) {
            pendingPath = path;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        CollisionDialog dlg = (CollisionDialog) dialog;
        if (dlg.isClosed()) {
            owner.abandoned = true;
            synchronized (owner.pathLock) {
                owner.promptAnswered = true;
                owner.pathLock.notify();
            }
        } else if (dlg.isClicked()) {
            synchronized (owner.pathLock) {
                owner.promptAnswered = true;
                owner.pathLock.notify();
            }
        } else {
            // Unlike the other two branches, this write happens outside pathLock and sends no
            // notify, so the waiter stays blocked until promptPath's outcome wakes it.
            owner.promptAnswered = false;
            owner.promptPath(pendingName, pendingPath, null);
        }
    }
}
