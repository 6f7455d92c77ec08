/*
 * Handles the skip button of the directory-exists dialog by clearing both overwrite and reuseDirs.
 * It then wakes the thread waiting on the host's dirLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class CheckExistingSkipListener implements DialogInterface.OnClickListener {
    CheckExistingSkipListener(CheckExistingFileRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With "all the same" checked, cancelled is set as the default, and any open file-exists
        // dialog is skipped as well.
        if (((FileCollisionDialog) dialog).isAllTheSameChecked()) {
            CheckExistingFileRunnable checkExistingFileRunnable = this.owner;
            checkExistingFileRunnable.host.defaultReuse = false;
            ExtractTaskAction extractTaskAction = checkExistingFileRunnable.host;
            extractTaskAction.defaultOverwrite = false;
            extractTaskAction.cancelled = true;
            if (extractTaskAction.existsDialog != null) {
                this.owner.host.existsDialog.clickSkip();
            }
        }
        CheckExistingFileRunnable checkExistingFileRunnable2 = this.owner;
        checkExistingFileRunnable2.host.overwrite = false;
        checkExistingFileRunnable2.host.reuseDirs = false;
        // Signalling must follow the flag writes so the woken thread reads the final overwrite and
        // reuseDirs values.
        synchronized (checkExistingFileRunnable2.host.dirLock) {
            this.owner.host.dirReady = true;
            this.owner.host.dirLock.notify();
        }
    }

    final CheckExistingFileRunnable owner;
}
