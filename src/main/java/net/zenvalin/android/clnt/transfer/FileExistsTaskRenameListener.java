/*
 * Rename button of the collision prompt. It sets renameSet and clears overwriteSet, then wakes the
 * receive thread waiting on readyLock. When "all the same" is checked, it first stores the second
 * choice as the standing answer for the current task id. It also presses rename on the companion
 * pendingDialog so both prompts give the same answer.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class FileExistsTaskRenameListener implements DialogInterface.OnClickListener {
    final FileExistsTask parent;

    FileExistsTaskRenameListener(FileExistsTask parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        FileCollisionDialog fd;
        fd = (FileCollisionDialog) dialogInterface;
        if (fd.isAllTheSameChecked()) {
            synchronized (parent.task.owner.fileStates) {
                //user wants to rename every time, as set back the answer set to the current task
                ChoiceFlags cf = parent.task.owner.getFileState(parent.task.currentTaskId);
                cf.firstChoice = false;
                cf.secondChoice = true;
                cf.thirdChoice = false;
            }
            if (parent.task.pendingDialog != null) {
                parent.task.pendingDialog.clickRename();
            }
        }
        parent.task.renameSet = true;
        parent.task.overwriteSet = false;
        //wake thread...
        synchronized (parent.task.readyLock) {
            // ready is set under readyLock before notify so the waiting thread observes it after
            // waking.
            parent.task.ready = true;
            parent.task.readyLock.notify();
        }
    }
}
