/*
 * Overwrite button of the collision prompt. It sets overwriteSet and clears renameSet, then wakes
 * the receive thread waiting on readyLock. When "all the same" is checked, it first stores the
 * first choice as the standing answer for the current task id in the owner's shared table. It also
 * presses overwrite on the companion pendingDialog so both prompts agree.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class FileExistsTaskOverwriteListener implements DialogInterface.OnClickListener {
    final FileExistsTask parent;

    FileExistsTaskOverwriteListener(FileExistsTask parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        FileCollisionDialog fd;
        fd = (FileCollisionDialog) dialogInterface;
        if (fd.isAllTheSameChecked()) {
            //user wants to overwrite every time, as set back the answer set to the current task
            synchronized (parent.task.owner.fileStates) {
                // Locked because getFileState creates the entry on first use, and the other
                // listeners lock the same table.
                ChoiceFlags cf = parent.task.owner.getFileState(parent.task.currentTaskId);
                cf.firstChoice = true;
                cf.secondChoice = false;
                cf.thirdChoice = false;
            }
            if (parent.task.pendingDialog != null) {
                parent.task.pendingDialog.clickOverwrite();
            }
        }
        parent.task.renameSet = false;
        parent.task.overwriteSet = true;
        //wake thread...
        synchronized (parent.task.readyLock) {
            // Set inside the lock before notify, so a thread that checks ready under readyLock
            // cannot miss the wake-up.
            parent.task.ready = true;
            parent.task.readyLock.notify();
        }
    }
}
