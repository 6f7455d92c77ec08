/*
 * Counterpart of ConfirmRecordListener for the skip answer. It records a skip for the current
 * collision and, when apply-to-all is checked, switches the folder task to a lasting skip mode. It
 * then wakes the thread waiting on waitLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class SkipRecordListener
        implements android.content.DialogInterface.OnClickListener {
    final FolderTransferTask owner;
    boolean confirmed = false;

    SkipRecordListener(FolderTransferTask folderTask) {
        owner = folderTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the first click counts; later clicks are ignored.
        if (confirmed) {
            return;
        }
        confirmed = true ;
        FileCollisionDialog collisionDialog = (FileCollisionDialog) dialog;
        if (collisionDialog.isAllTheSameChecked() ) {
            owner.overwriteMode = false ;
            owner.skipMode = true ;
            owner.cancelMode = false ;
            // Pressing rename on dirExistDialog passes the skip choice to that dialog as well.
            if (null != owner.dirExistDialog) {
                owner.dirExistDialog.clickRename();
            }
        }
        // The answers are set before the wake-up, so the woken thread reads them.
        owner.overwriteRequested = false ;
        owner.skipRequested = true ;
        // waiting is cleared inside the lock before notify.
        synchronized (owner.waitLock) {
            owner.waiting = false ;
            owner.waitLock.notify();
        }
    }
}
