package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

/**
 * Cancel button of the transfer cancel prompt. It marks the owning screen's entry as stopped and
 * pending, then closes the screen.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final TransferCancelPromptDialog owner;

    CancelClickListener(TransferCancelPromptDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.owner.lastResult = 0;
        // Only a nonzero entryId is queued as pending and sets cancelled. The status and flag
        // updates below run in either case.
        if (owner.owner.entryId != 0) {
            DownloadManager.getInstance().addPendingId(owner.owner.entryId);
            owner.owner.cancelled = true;
        }
        owner.owner.stopRequsted = true;
        // The id is narrowed to short here, so only its low 16 bits reach the manager.
        DownloadManager.getInstance().setStatus((short) owner.owner.entryId, ResultCode.MRET_PENDING);
        DownloadManager.getInstance().setFlags((short) owner.owner.entryId, false, false);
        owner.owner.finish();
    }
}
