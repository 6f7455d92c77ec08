package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

/**
 * Retry button of the transfer cancel prompt. It marks the job pending again and queues it.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final TransferCancelPromptDialog owner;

    CancelClickListener(TransferCancelPromptDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.owner.stage = 0;
        // Only a nonzero taskId is queued as pending and sets pendingAdded. The status and flag
        // updates below run in either case.
        if (owner.owner.taskId != 0) {
            DownloadManager.getInstance().addPendingId(owner.owner.taskId);
            owner.owner.pendingAdded = true;
        }
        owner.owner.retryPending = true;
        // The id is narrowed to short here, so only its low 16 bits reach the manager.
        DownloadManager.getInstance().setShortResult((short) owner.owner.taskId, ResultCode.MRET_PENDING);
        DownloadManager.getInstance().setShortFlag((short) owner.owner.taskId, false, false);
        owner.owner.retry();
    }
}
