/*
 * Lets a command treat the owning WorkerPool's stop as its own cancellation; clearCancel does
 * nothing, so the answer depends on the pool alone.
 */
package net.zenvalin.android.conn;

import net.zenvalin.android.clnt.command.CancelCallback;

class PoolStopAdapter implements CancelCallback {

    final WorkerPool pool;

    PoolStopAdapter(WorkerPool outerClass) {
        this.pool = outerClass;
    }

    @Override
    public boolean isCancelled3() {
        return this.pool.isStopping();
    }

    @Override
    public void clearCancel() {}
}
