/*
 * Clears the host's file-exists dialog reference on dismissal, and calls onDialogDismissed(false)
 * when the dialog closed without a button press.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class ReleaseOnDismissListener implements DialogInterface.OnDismissListener {
    final ExtractTaskAction host;

    ReleaseOnDismissListener(ExtractTaskAction host) {
        this.host = host;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.host.existsDialog = null;
        // A button press already dealt with the waiter, so the host is only told when no action
        // was taken.
        if (!((FileCollisionDialog) dialog).isActionTaken()) {
            this.host.onDialogDismissed(false);
        }
    }
}
