/*
 * Runnable whose run only restarts the owning transfer task.
 */
package net.zenvalin.android.clnt.transfer;

class RetryRunnable
        implements Runnable {
    final TransferTask owner;

    RetryRunnable(TransferTask task) {
        owner = task;
    }

    @Override
    public void run() {
        owner.restart();
    }
}
