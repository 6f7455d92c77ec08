/*
 * Passes the cancel state of a CrossKeyConnect on to the sub-requests it starts.
 */
package net.zenvalin.android.clnt.command;

class ConnectCancelCheck implements CancelCallback {

    final CrossKeyConnect task;

    ConnectCancelCheck(CrossKeyConnect source) {
        task = source;
    }

    @Override
    public boolean isCancelled3() {
        // A sub-request asking this callback stops as soon as its owning connect task is
        // cancelled.
        return task.isCancelled2();
    }

    @Override
    public void clearCancel() {}


}
