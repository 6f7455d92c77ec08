/*
 * Reports an invalid file path for a folder transfer. When the host has a context, it posts a
 * notification and shows a non-cancelable alert with the same message and a single OK button that
 * only closes it.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.text.TextUtils;

import net.zenvalin.android.clnt.R;

class FolderInvalidPathDialog implements Runnable {

    final FolderTransferTask transfer;

    FolderInvalidPathDialog(FolderTransferTask transfer) {
        this.transfer = transfer;
    }

    @Override
    public void run() {
        // Without a context no resources or dialog can be built, so nothing is shown at all.
        if (transfer.getHost().getContext() != null) {
            String msg;
            if (TextUtils.isEmpty(transfer.fileName)) {
                msg = transfer.getHost().getContext().getResources().getString(R.string.invalidfilepath_msg);
            } else {
                msg = transfer.getHost().getContext().getResources().getString(R.string.invalidfilepath_msg);
            }
            transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(), transfer.getHost().getContext().getResources().getString(R.string.notify), msg, true);
            new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(R.string.notify).setMessage(msg).setCancelable(false).setPositiveButton(R.string.ok, null).show();
        }
    }
}
