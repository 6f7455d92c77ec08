package net.zenvalin.android.clnt.command;

public abstract class CancellableRequest extends BaseRequest {

    private boolean cancelled = false;
    protected CancelCallback cancelChecker = null;

    public void setCancelChecker(CancelCallback callback) {
        this.cancelChecker = callback;
    }

    /** Same as setCancelChecker. */
    public void setCancelCallback(CancelCallback callback) {
        setCancelChecker(callback);
    }

    /** Same as setCancelChecker. */
    public void attach(CancelCallback callback) {
        setCancelChecker(callback);
    }

    public boolean cancel() {
        cancelled = true;
        // The flag is set before abort(), so code polling isCancelled2 sees the cancel even if
        // abort fails.
        return abort();
    }

    /**
     * Stops the request: marks it cancelled, so the running exchange ends at its next check.
     * @return true if the request was running when it was stopped
     */
    public boolean abort() {
        cancelled = true;
        return isRunning();
    }

    /**
     * @return true while the request is being executed
     */
    public boolean isBusy() {
        return isRunning();
    }

    public boolean isCancelled2() {
        // True if this request was cancelled or its callback reports the owning task as cancelled.
        return (cancelled || (null != cancelChecker && cancelChecker.isCancelled3()));
    }

    protected void resetCancel() {
        cancelled = false;
        // Clears the callback too, so both sources of cancel reset together.
        if (null != cancelChecker) cancelChecker.clearCancel();
    }

}
