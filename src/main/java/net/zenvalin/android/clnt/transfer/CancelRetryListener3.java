package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

class CancelRetryListener3 implements DialogInterface.OnClickListener {

    final TransferCancelDialog3 parent;

    CancelRetryListener3(TransferCancelDialog3 parent) {
        this.parent = parent;
    }

    /**
     * Resets the retry count, marks the transfer pending with flags cleared, then retries. Id 0 is
     * not added to the pending list, and restarted is not set for it.
     */
    @Override
    public void onClick(DialogInterface dlg, int id) {
        parent.transfer.attempts = 0;
        if (parent.transfer.taskId != 0) {
            DownloadManager.getInstance().addPendingId(parent.transfer.taskId);
            parent.transfer.restarted = true;
        }
        DownloadManager.getInstance().setShortResult((short)parent.transfer.taskId, ResultCode.MRET_PENDING);
        DownloadManager.getInstance().setShortFlag((short)parent.transfer.taskId, false, false);
        parent.transfer.restart();
    }
}
