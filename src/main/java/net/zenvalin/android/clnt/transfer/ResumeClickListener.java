/*
 * Handles the rename button of the directory-exists dialog by choosing overwrite (overwrite true,
 * reuseDirs false). It then wakes the thread waiting on dirLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class ResumeClickListener implements DialogInterface.OnClickListener {
    ResumeClickListener(CheckExistingFileRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With "all the same" checked, defaultOverwrite becomes the stored default, and any open
        // file-exists dialog is answered with rename.
        if (((FileCollisionDialog) dialog).isAllTheSameChecked()) {
            CheckExistingFileRunnable checkExistingFileRunnable = this.owner;
            checkExistingFileRunnable.host.defaultReuse = false;
            ExtractTaskAction extractTaskAction = checkExistingFileRunnable.host;
            extractTaskAction.defaultOverwrite = true;
            extractTaskAction.cancelled = false;
            if (extractTaskAction.existsDialog != null) {
                this.owner.host.existsDialog.clickRename();
            }
        }
        CheckExistingFileRunnable checkExistingFileRunnable2 = this.owner;
        checkExistingFileRunnable2.host.overwrite = true;
        checkExistingFileRunnable2.host.reuseDirs = false;
        // dirReady and notify happen under dirLock after the flags are written, so the waiter sees
        // the final values.
        synchronized (checkExistingFileRunnable2.host.dirLock) {
            this.owner.host.dirReady = true;
            this.owner.host.dirLock.notify();
        }
    }

    final CheckExistingFileRunnable owner;
}
