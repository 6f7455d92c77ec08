/*
 * Pool stage for the first task slot of the TransferQueue. It takes tasks from the first queue and
 * hands those that pass checkAndReset to the second queue, which RetryWorker threads take from.
 * Its loop keeps firstCount at firstMax the same way the other workers do, leaving when the pool
 * stops or is oversized. On exit it wakes all threads waiting on startLock; it takes no wifi or
 * wake locks and releases no session.
 */
package net.zenvalin.android.clnt.transfer;

class WorkerSpawner extends Thread {

    WorkerSpawner(TransferQueue owner) { super(); this.pool = owner; }

    private final TransferQueue pool;

    @Override public void run() {
        try {
            for (;;) {
                synchronized (pool.startLock) {
                    synchronized (pool.stateLock) {
                        if (pool.stopped) {

                            pool.firstCount--;
                            return;
                        }
                    }
                    if (pool.firstCount > pool.firstMax) {

                        pool.firstCount--;
                        return;
                    }
                    // Keep the pool filled up to its limit
                    if (pool.firstCount < pool.firstMax) {
                        Thread task = new WorkerSpawner(pool);
                        task.setDaemon(true);
                        task.start();
                        pool.firstCount++;
                    }
                }
                try {
                    AbstractTransferTask task = pool.takeFirst();
                    // Null takes and tasks that fail checkAndReset are dropped, and the loop
                    // returns to the pool checks.
                    if (task == null || !task.checkAndReset()) { continue; }
                    pool.enqueueSecond(task);
                 } catch (Exception x) {
                }
            }
        } finally {
            synchronized (pool.startLock) {
                try { pool.startLock.notifyAll(); } catch(Exception ignore){}
            }
        }
    }
}
