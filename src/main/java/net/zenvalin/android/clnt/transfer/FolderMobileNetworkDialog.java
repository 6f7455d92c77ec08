/*
 * Asks whether to continue a folder transfer over mobile data. It posts a notification with the
 * confirmation text and shows a non-cancelable alert: OK goes to CancelConfirmListener, Cancel
 * goes to CancelDialogListener, and both are bound to the same task.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class FolderMobileNetworkDialog implements Runnable {

    final FolderTransferTask transfer;

    FolderMobileNetworkDialog(FolderTransferTask transfer) {
        this.transfer = transfer;
    }

    @Override
    public void run() {
        if (transfer.getHost().getContext() != null) {
            String msg = transfer.getHost().getContext().getResources().getString(R.string.usemobilenetwork_confirm_msg);
            transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(), transfer.getHost().getContext().getResources().getString(R.string.notify), msg, true);
            // setCancelable(false) means the dialog can only be left through one of the two
            // buttons.
            new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.notify).setMessage(msg).setCancelable(false)
                    .setPositiveButton(R.string.ok, new CancelConfirmListener(transfer)).setNegativeButton(R.string.cancel, new CancelDialogListener(transfer)).show();
        }
    }
}
