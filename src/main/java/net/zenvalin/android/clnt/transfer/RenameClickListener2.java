package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

/**
 * Rename choice, stored as secondChoice when AllTheSame is checked.
 */
class RenameClickListener2 implements DialogInterface.OnClickListener {
    final FileExistsTask parent;

    RenameClickListener2(FileExistsTask parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        FileCollisionDialog fd;
        fd = (FileCollisionDialog) dialogInterface;
        if (fd.isAllTheSameChecked()) {
            synchronized (parent.task.recvTask.fileStates) {
                //user wants to rename every time, as set back the answer set to the current task
                ChoiceFlags cf = parent.task.recvTask.getFileState(parent.task.msgId);
                cf.firstChoice = false;
                cf.secondChoice = true;
                cf.thirdChoice = false;
            }
            // Gives the other collision prompt for this thread the same rename answer.
            if (parent.task.existDialog != null) {
                parent.task.existDialog.clickRename();
            }
        }
        // Written before the synchronized block, so the woken thread sees them after it reacquires
        // decisionLock.
        parent.task.renameChosen = true;
        parent.task.overwriteChosen = false;
        //wake thread...
        synchronized (parent.task.decisionLock) {
            parent.task.decided = true;
            parent.task.decisionLock.notify();
        }
    }
}
