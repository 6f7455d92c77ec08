package net.zenvalin.android.clnt.transfer;

/**
 * Retry of a cancelled or failed folder transfer: the same reset and retry as after a failure.
 */
class CancelRetryListener3 extends FailRetryListener {

    CancelRetryListener3(TransferCancelDialog3 parent) {
        super(new TransferFailRetryDialog(parent.transfer));
    }
}
