/*
 * Dialog click handler that answers a folder task's collision prompt with overwrite and wakes the
 * thread waiting on waitLock. When the dialog's apply-to-all box is checked, it also switches the
 * task into a lasting overwrite mode and presses overwrite on dirExistDialog if one exists.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class ConfirmRecordListener
        implements android.content.DialogInterface.OnClickListener {
    final FolderTransferTask owner;
    boolean confirmed = false;

    ConfirmRecordListener(FolderTransferTask folderTask) {
        owner = folderTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the first click counts; later clicks return at once.
        if (confirmed) {
            return;
        }
        confirmed = true ;
        FileCollisionDialog collisionDialog = (FileCollisionDialog) dialog;
        if (collisionDialog.isAllTheSameChecked() ) {
            owner.overwriteMode = true ;
            owner.skipMode = false ;
            owner.cancelMode = false ;
            if (null != owner.dirExistDialog) {
                owner.dirExistDialog.clickOverwrite();
            }
        }
        // These per-prompt answers are written before the wake-up, so the woken thread reads them
        // once waiting is false.
        owner.overwriteRequested = true ;
        owner.skipRequested = false ;
        // waiting is cleared inside the same lock used for notify, so the waiting thread cannot
        // miss the change.
        synchronized (owner.waitLock) {
            owner.waiting = false ;
            owner.waitLock.notify();
        }
    }
}
