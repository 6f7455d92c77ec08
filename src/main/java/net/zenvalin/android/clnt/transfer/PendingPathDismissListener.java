/*
 * Handles the directory-exists dialog closing without a button press: it clears the host's
 * reference to the dialog and, if no action was taken, resets overwrite and reuseDirs and calls
 * prepareCache with the pending path.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class PendingPathDismissListener implements DialogInterface.OnDismissListener {
    final ExtractTaskAction host;

    PendingPathDismissListener(ExtractTaskAction host) {
        this.host = host;
        // Starts empty so prepareCache never receives null.
        this.pendingPath = "";
    }

    public void setPendingPath(String path) {
        // A null path is ignored, which keeps the previous path.
        if (path != null) {
            this.pendingPath = path;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.host.dirExistsDialog = null;
        // A button press has already set the flags and woken the waiter, so this only runs when
        // the dialog was closed without a choice.
        if (!((FileCollisionDialog) dialog).isActionTaken()) {
            ExtractTaskAction extractTaskAction = this.host;
            extractTaskAction.overwrite = false;
            extractTaskAction.reuseDirs = false;
            extractTaskAction.prepareCache(this.pendingPath);
        }
    }

    private String pendingPath;
}
