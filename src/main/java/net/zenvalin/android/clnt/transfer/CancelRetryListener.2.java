package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

class CancelRetryListener implements DialogInterface.OnClickListener {

    final TransferCancelDialog3 parent;

    CancelRetryListener(TransferCancelDialog3 parent) {
        this.parent = parent;
    }

    /**
     * Resets the retry count, marks the transfer pending with flags cleared, then retries. Id 0 is
     * not added to the pending list, and requeued is not set for it.
     */
    @Override
    public void onClick(DialogInterface dlg, int id) {
        parent.transfer.retryCount = 0;
        if (parent.transfer.transferId != 0) {
            DownloadManager.getInstance().addPendingId(parent.transfer.transferId);
            parent.transfer.requeued = true;
        }
        DownloadManager.getInstance().setShortResult((short)parent.transfer.transferId, ResultCode.MRET_PENDING);
        DownloadManager.getInstance().setShortFlag((short)parent.transfer.transferId, false, false);
        parent.transfer.retry();
    }
}
