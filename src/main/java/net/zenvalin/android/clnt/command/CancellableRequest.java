package net.zenvalin.android.clnt.command;

public abstract class CancellableRequest extends AsyncTask2 {

    private boolean cancelled = false;
    protected CancelCallback cancelChecker = null;

    public void setCancelChecker(CancelCallback callback) {
        this.cancelChecker = callback;
    }

    public boolean cancel() {
        cancelled = true;
        // The flag is set before abort(), so code polling isCancelled2 sees the cancel even if
        // abort fails.
        return abort();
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
