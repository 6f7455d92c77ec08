/*
 * Pool worker thread serving the second task slot of the TransferQueue, which WorkerSpawner fills.
 * On each loop pass, while holding startLock, it exits with secondCount decremented if the pool is
 * stopped or over secondMax, and it starts one more daemon worker if the count is below secondMax.
 * It then takes a task and runs it under wifi and wake locks, printing any exception and looping
 * on. On exit it releases the session and wakes all threads waiting on startLock.
 */
package net.zenvalin.android.clnt.transfer;

class RetryWorker extends AbstractTransferThread {

    RetryWorker(TransferQueue owner) { super(owner); this.pool = owner; }

    private final TransferQueue pool;

    @Override public void run() {
        try {
            for (;;) {
                synchronized (pool.startLock) {
                    synchronized (pool.stateLock) {
                        if (pool.stopped) {

                            pool.secondCount--;
                            return;
                        }
                    }
                    if (pool.secondCount > pool.secondMax) {

                        pool.secondCount--;
                        return;
                    }
                    // Keep the pool filled up to its limit
                    if (pool.secondCount < pool.secondMax) {
                        Thread task = new RetryWorker(pool);
                        task.setDaemon(true);
                        task.start();
                        pool.secondCount++;
                    }
                }
                try {

                    AbstractTransferTask task = pool.takeSecond();
                    if (task == null) { continue; }
                    try {
                        acquireWifiLock();
                        acquireWakeLock(task.getCopyMode());
                        acquireWakeLock(task.getCopyMode());

                        task.runTransfer(this);
                    } finally {
                        // The state change is signalled after every task, finished or failed,
                        // before the locks are released.
                        notifyStateChanged();
                        releaseWakeLock();
                        releaseWifiLock();
                    }
                 } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        } finally {
            releaseSession();
            synchronized (pool.startLock) {
                try { pool.startLock.notifyAll(); } catch(Exception ignore){}
            }
        }
    }
}
