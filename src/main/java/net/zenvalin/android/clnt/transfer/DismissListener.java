/*
 * On dialog dismissal, posts a false status for the owning transfer unless the task is marked
 * resumable.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

class DismissListener
        implements android.content.DialogInterface.OnDismissListener {
    final TransferTask owner;


    DismissListener(TransferTask task) {
        owner = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!owner.resumable)
                owner.postStatus(false);
    }
}
