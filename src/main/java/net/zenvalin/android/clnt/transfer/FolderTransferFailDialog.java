/*
 * Shows a plain transfer-failed alert with a fixed message and an OK button, only when the host
 * has a context. Unlike the other dialogs here, it posts no notification and shows no task detail.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

class FolderTransferFailDialog implements Runnable {

    final FolderTransferTask transfer;

    FolderTransferFailDialog(FolderTransferTask transfer) {
        this.transfer = transfer;
    }

    @Override
    public void run() {
        if (transfer.getHost().getContext() != null)
            new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.transferfail).setPositiveButton(R.string.ok, null).setMessage(R.string.transferfail_msg).show();
    }
}
