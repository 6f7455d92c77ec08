/*
 * Handles the overwrite button of the directory-exists dialog by choosing reuse of the existing
 * directories (overwrite false, reuseDirs true). It then wakes the thread waiting on the host's
 * dirLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class CheckExistingOverwriteListener implements DialogInterface.OnClickListener {
    CheckExistingOverwriteListener(CheckExistingFileRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // When "all the same" is checked, the choice is stored as the host default. An open
        // file-exists dialog is also answered with overwrite, so both prompts close together.
        if (((FileCollisionDialog) dialog).isAllTheSameChecked()) {
            CheckExistingFileRunnable checkExistingFileRunnable = this.owner;
            checkExistingFileRunnable.host.defaultReuse = true;
            ExtractTaskAction extractTaskAction = checkExistingFileRunnable.host;
            extractTaskAction.defaultOverwrite = false;
            extractTaskAction.cancelled = false;
            if (extractTaskAction.existsDialog != null) {
                this.owner.host.existsDialog.clickOverwrite();
            }
        }
        CheckExistingFileRunnable checkExistingFileRunnable2 = this.owner;
        checkExistingFileRunnable2.host.overwrite = false;
        checkExistingFileRunnable2.host.reuseDirs = true;
        // dirReady is set under the same lock the waiter holds, which lets it tell a real answer
        // from a spurious wake-up.
        synchronized (checkExistingFileRunnable2.host.dirLock) {
            this.owner.host.dirReady = true;
            this.owner.host.dirLock.notify();
        }
    }

    final CheckExistingFileRunnable owner;
}
