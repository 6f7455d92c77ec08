/*
 * Retry button handler of the failure dialog. It resets the stored result of the job's entry to
 * pending and clears its flags, then marks the job to resume and restart and refreshes its view.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.ExternalStorage;

class FailNotifierRetryListener implements DialogInterface.OnClickListener {

        final TransferFailNotifier owner;

        FailNotifierRetryListener(TransferFailNotifier owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A positive fileId addresses a per-file long entry; otherwise the job id alone,
            // narrowed to short, addresses the record.
            if (owner.owner.fileId > 0) {
                ExternalStorage.getInstance().setLongResult(owner.owner.jobId, owner.owner.fileId, ResultCode.MRET_PENDING);
                ExternalStorage.getInstance().setLongFlag(owner.owner.jobId, owner.owner.fileId, false, false);
            } else {
                ExternalStorage.getInstance().setShortResult((short) owner.owner.jobId, ResultCode.MRET_PENDING);
                ExternalStorage.getInstance().setShortFlag((short) owner.owner.jobId, false, false);
            }

            // retryCount is zeroed so the restarted job counts its retries from zero again.
            owner.owner.retryCount = 0;
            owner.owner.resume = true;
            owner.owner.restart = true;
            // With no file id, the job's entry is removed from storage and the job is flagged as
            // registered before the view refresh.
            if (owner.owner.fileId == 0) {
                ExternalStorage.getInstance().removeEntry(owner.owner.jobId);
                owner.owner.registered = true;
            }
            owner.owner.refreshView();
        }
    };
