package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

/**
 * Cancel in the save prompt. It only dismisses, so saveAccepted keeps the false value that run()
 * set.
 */
class NearDevReceiveNoopClickListener implements DialogInterface.OnClickListener {
    final SaveDialogTask parent;

    NearDevReceiveNoopClickListener(SaveDialogTask saveDialogTask) {
        parent = saveDialogTask;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
