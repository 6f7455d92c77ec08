/*
 * Cancel button of the collision prompt. It clears both renameSet and overwriteSet, the same
 * outcome as having no UI context, then wakes the receive thread through readyLock. When "all the
 * same" is checked, it stores the third choice as the standing answer for the current task id. It
 * also presses skip on the companion pendingDialog.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class FileExistsTaskSkipListener implements DialogInterface.OnClickListener {
    final FileExistsTask parent;

    FileExistsTaskSkipListener(FileExistsTask parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        FileCollisionDialog fd = (FileCollisionDialog) dialogInterface;
        if (fd.isAllTheSameChecked()) {
            //user wants to skip every time, as set back the answer set to the current task
            synchronized (parent.task.owner.fileStates) {
                // Shared with the other choice listeners; the lock keeps lookup, creation and the
                // flag writes together.
                ChoiceFlags cf = parent.task.owner.getFileState(parent.task.currentTaskId);
                cf.firstChoice = false;
                cf.secondChoice = false;
                cf.thirdChoice = true;
            }
            if (parent.task.pendingDialog != null) {
                parent.task.pendingDialog.clickSkip();
            }
        }
        parent.task.renameSet = false;
        parent.task.overwriteSet = false;
        //wake thread...
        synchronized (parent.task.readyLock) {
            // Flag set under the lock before notify so the waiter cannot miss it.
            parent.task.ready = true;
            parent.task.readyLock.notify();
        }
    }
}
