package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

/**
 * Overwrite button of the path-collision dialog.
 */
class OverwriteClickListener2 implements DialogInterface.OnClickListener {
    OverwriteClickListener2(CheckExistingFileRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With "all the same" checked, overwrite is remembered for later files and also applied to
        // an open existsDialog.
        if (((FileCollisionDialog) dialog).isAllTheSameChecked()) {
            CheckExistingFileRunnable checkExistingFileRunnable = this.owner;
            checkExistingFileRunnable.host.overwriteChosen = true;
            ExtractTaskAction extractTaskAction = checkExistingFileRunnable.host;
            extractTaskAction.renameChosen = false;
            extractTaskAction.skipChosen = false;
            if (extractTaskAction.existsDialog != null) {
                this.owner.host.existsDialog.clickOverwrite();
            }
        }
        // The answer for this file is always overwrite. Flags are set before the notify so the
        // woken thread reads them.
        CheckExistingFileRunnable checkExistingFileRunnable2 = this.owner;
        checkExistingFileRunnable2.host.renameRequested = false;
        checkExistingFileRunnable2.host.overwriteRequested = true;
        synchronized (checkExistingFileRunnable2.host.answerLock) {
            this.owner.host.answerReady = true;
            this.owner.host.answerLock.notify();
        }
    }

    final CheckExistingFileRunnable owner;
}
