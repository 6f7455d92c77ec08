/*
 * Dismiss listener for a transfer job's dialogs that asks the job for a UI refresh with false,
 * unless the job is marked paused.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

class DialogDismissHandler implements DialogInterface.OnDismissListener {

        final TransferJob owner;

        DialogDismissHandler(TransferJob owner) {
            this.owner = owner;
        }

        @Override public void onDismiss(DialogInterface dialog) {
            if (!owner.paused) {
                owner.notifyUiRefresh(false);
            }
        }
    };
