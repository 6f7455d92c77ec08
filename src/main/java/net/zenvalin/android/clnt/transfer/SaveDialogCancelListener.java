/*
 * Cancel button of the save prompt: it only dismisses the dialog, so confirmed keeps the false
 * value that SaveDialogTask set before showing it.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

class SaveDialogCancelListener implements DialogInterface.OnClickListener {
    final SaveDialogTask parent;

    SaveDialogCancelListener(SaveDialogTask saveDialogTask) {
        parent = saveDialogTask;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
