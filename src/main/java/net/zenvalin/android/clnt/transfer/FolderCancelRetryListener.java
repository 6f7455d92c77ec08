package net.zenvalin.android.clnt.transfer;

/**
 * Retry of a cancelled or failed folder transfer: the same reset and retry as after a failure.
 */
class FolderCancelRetryListener extends FailRetryListener {

    FolderCancelRetryListener(FolderTransferCancelDialog parent) {
        super(new TransferFailRetryDialog(parent.transfer));
    }
}
