package net.zenvalin.android.clnt.transfer;

/**
* generic outcome of a transfer
*/
public enum WorkOutcome {
    /**
     * The enum holds only non-success outcomes: ERROR for a failed send, CANCEL for a stopped one.
     */
    ERROR,
    CANCEL
}
