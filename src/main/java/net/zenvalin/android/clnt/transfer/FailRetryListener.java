package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

class FailRetryListener implements DialogInterface.OnClickListener {

    final TransferFailRetryDialog parent;

    FailRetryListener(TransferFailRetryDialog parent) {
        this.parent = parent;
    }

    /**
     * Same reset as after a cancel: retry count 0, status pending, flags cleared, then retry. Id 0
     * is not added to the pending ids.
     */
    @Override
    public void onClick(DialogInterface dlg, int id) {
        parent.transfer.retryCount = 0;
        if (parent.transfer.transferId != 0) {
            DownloadManager.getInstance().addPendingId(parent.transfer.transferId);
            parent.transfer.requeued = true;
        }
        DownloadManager.getInstance().setStatus((short)parent.transfer.transferId, ResultCode.MRET_PENDING);
        DownloadManager.getInstance().setFlags((short)parent.transfer.transferId, false, false);
        parent.transfer.retry();
    }
}
