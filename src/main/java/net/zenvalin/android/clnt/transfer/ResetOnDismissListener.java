/*
 * Clears the host's file-exists dialog reference on dismissal. If no button was pressed, it clears
 * acceptCurrent and rejectCurrent and calls resetState(false).
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class ResetOnDismissListener implements DialogInterface.OnDismissListener {
    final ExtractTaskAction host;

    ResetOnDismissListener(ExtractTaskAction host) {
        this.host = host;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.host.existsDialog = null;
        // Both current-file answers are cleared before resetState, so no half-made choice carries
        // over.
        if (!((FileCollisionDialog) dialog).isActionTaken()) {
            ExtractTaskAction extractTaskAction = this.host;
            extractTaskAction.acceptCurrent = false;
            extractTaskAction.rejectCurrent = false;
            extractTaskAction.resetState(false);
        }
    }
}
