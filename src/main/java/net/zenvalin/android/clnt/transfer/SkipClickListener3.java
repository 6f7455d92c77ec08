package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

/**
 * Skip choice, stored as thirdChoice when AllTheSame is checked. Both flags false means skip.
 */
class SkipClickListener3 implements DialogInterface.OnClickListener {
    final FileExistsTask parent;

    SkipClickListener3(FileExistsTask parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        FileCollisionDialog fd = (FileCollisionDialog) dialogInterface;
        if (fd.isAllTheSameChecked()) {
            //user wants to skip every time, as set back the answer set to the current task
            synchronized (parent.task.recvTask.fileStates) {
                ChoiceFlags cf = parent.task.recvTask.getFileState(parent.task.msgId);
                cf.firstChoice = false;
                cf.secondChoice = false;
                cf.thirdChoice = true;
            }
            // Gives the other collision prompt for this thread the same skip answer.
            if (parent.task.existDialog != null) {
                parent.task.existDialog.clickSkip();
            }
        }
        // Written before the lock so the waiting thread reads them once it is woken.
        parent.task.renameChosen = false;
        parent.task.overwriteChosen = false;
        //wake thread...
        synchronized (parent.task.decisionLock) {
            parent.task.decided = true;
            parent.task.decisionLock.notify();
        }
    }
}
