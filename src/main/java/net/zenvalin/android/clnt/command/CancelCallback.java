package net.zenvalin.android.clnt.command;

/**
 * Callback used to query cancel status
 */
public interface CancelCallback {

    /**
     * Checks cancel status
     * @return  true if cancel has been requested
     */
    boolean isCancelled3();

    /**
     * Clears cancel status for next use
     */
    void clearCancel();


}
