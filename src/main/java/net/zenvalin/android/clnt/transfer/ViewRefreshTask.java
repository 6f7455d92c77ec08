/*
 * Runnable wrapper that calls refreshView on the owning transfer job.
 */
package net.zenvalin.android.clnt.transfer;

class ViewRefreshTask implements Runnable {

    final TransferJob owner;

    ViewRefreshTask(TransferJob owner) {
        this.owner = owner;
    }

    @Override public void run() {
        owner.refreshView();
    }
}
