/*
 * Shows a transfer-failed alert naming the task's detail, with the same text posted as a
 * notification. It offers OK or Retry; Retry goes to FailRetryListener, which reaches the task
 * through this dialog's transfer field.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class TransferFailRetryDialog implements Runnable {
    String name;
    final FolderTransferTask transfer;

    TransferFailRetryDialog(FolderTransferTask transfer) {
        this.transfer = transfer;
        // name is read once at construction, so a later reassignment of transfer.detail does not
        // change the message.
        name = transfer.detail;
    }

    @Override
    public void run() {
        if (transfer.getHost().getContext() != null) {
            String msg = transfer.getHost().getContext().getResources().getString(R.string.transferfail_msg_f, name);
            transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(), transfer.getHost().getContext().getResources().getString(R.string.transferfail), msg, true);
            new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.transferfail)
                    .setMessage(msg).setPositiveButton(R.string.ok, null).setNeutralButton(R.string.retry, new FailRetryListener(this)).show();
        }
    }
}
