/*
 * Tells the user that a transfer stopped because of an error. The message names the task by
 * displayName, or by fileName when displayName is empty. It is both posted as a notification and
 * shown in a non-cancelable alert with only OK.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class TransferErrorDialog implements Runnable {

    final FolderTransferTask transfer;

    TransferErrorDialog(FolderTransferTask transfer) {
        this.transfer = transfer;
    }

    @Override
    public void run() {
        if (transfer.getHost().getContext() != null) {
            String msg = transfer.getHost().getContext().getResources().getString(R.string.transferstopbyerror_msg_f, transfer.displayName.isEmpty() ? transfer.fileName : transfer.displayName);
            transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(), transfer.getHost().getContext().getResources().getString(R.string.notify), msg, true);
            new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.notify).setMessage(msg).setCancelable(false).setPositiveButton(R.string.ok, null).show();
        }
    }
}
