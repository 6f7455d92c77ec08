/*
 * Shows why a folder transfer stopped. It builds a message from the stored error code, a chosen
 * name and the task's detail, posts it as a notification, and shows an alert titled canceled or
 * failed with OK and a Retry button handled by FolderCancelRetryListener.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

class FolderTransferCancelDialog implements Runnable {
    private final ResultCode error;
    final FolderTransferTask transfer;

    FolderTransferCancelDialog(FolderTransferTask transfer, ResultCode error) {
        this.transfer = transfer;
        this.error = error;
    }

    @Override
    public void run() {
        if (transfer.getHost().getContext() != null) {
            // Name choice: an empty displayName gives fileName; a displayName with an empty
            // fileName gives displayName; with both set, it gives the parent path of filePath.
            String name = transfer.displayName.isEmpty() ? transfer.fileName : transfer.fileName.isEmpty() ? transfer.displayName : TextUtil.parentPath(transfer.filePath);
            String msg = transfer.errorMessage(error, name, transfer.detail);
            // Only MRET_ERR_CANCELED gets the cancel title; every other code gets the fail title.
            transfer.showNotification(transfer.getHost().getContext(), transfer.getHost().getContext(), transfer.getHost().getContext().getResources().getString(ResultCode.MRET_ERR_CANCELED == error ? R.string.transfercancel : R.string.transferfail), msg, true);
            new AlertDialog.Builder(transfer.getHost().getContext()).setTitle(ResultCode.MRET_ERR_CANCELED == error ? R.string.transfercancel : R.string.transferfail)
                    .setMessage(msg).setPositiveButton(R.string.ok, null).setNeutralButton(R.string.retry, new FolderCancelRetryListener(this)).show();
        }
    }
}
