/*
 * Cancel callback for a transfer job that reports cancellation either from the job's callback or
 * from a stored flag; clearCancel does nothing.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.clnt.command.CancelCallback;

class TransferCancelCheck implements CancelCallback {

        final TransferJob owner;

        TransferCancelCheck(TransferJob owner) {
            this.owner = owner;
        }

        @Override public boolean isCancelled3() {
             // The checks run in order: callback cancelled, then the per-file long flag when
             // fileId is positive, then the short flag when jobId is positive; otherwise the
             // result is false.
             return (owner.callback != null && owner.callback.isCancelled()) ? true :
                    ((owner.fileId > 0) ? ExternalStorage.getInstance().isLongFlagSet(owner.jobId, owner.fileId) :
                            ((owner.jobId > 0) ? ExternalStorage.getInstance().isShortFlagSet((short) owner.jobId) : false));
        }

        @Override public void clearCancel() {
        }
    };
