package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.CollisionDialog;

/**
 * Confirm the choices for the anon custom save dialog
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {
    final SaveDialogTask parent;

    /**
     * constructor
     * @param holder holding the new settings
     */
    ConfirmClickListener(SaveDialogTask holder) {
        parent = holder;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //confirm input text and allow save...
        parent.task.confirmed = true;
        // Input is disabled in the prompt, so this is the default download path or a folder chosen
        // through Save as. The dialog must be a CollisionDialog.
        parent.task.selectedPath = ((CollisionDialog) dialogInterface).getInput();
        dialogInterface.dismiss();
    }
}
