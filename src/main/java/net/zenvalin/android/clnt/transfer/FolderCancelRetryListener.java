package net.zenvalin.android.clnt.transfer;

/**
 * Retry of a cancelled or failed folder transfer: the same reset and retry as after a failure.
 */
class FolderCancelRetryListener extends FailRetryListener {

    FolderCancelRetryListener(TransferCancelDialog3 parent) {
        super(new TransferFailRetryDialog(parent.transfer));
    }
}
