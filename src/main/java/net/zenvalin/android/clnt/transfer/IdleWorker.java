/*
 * Pool worker thread serving the fifth task slot of the TransferQueue. On each loop pass, while
 * holding startLock, it leaves with fifthCount decremented if the pool is stopped or above
 * fifthMax, and it starts one extra daemon worker if the count is below fifthMax. It then takes a
 * task and runs it under wifi and wake locks, dropping any exception. On exit it releases its
 * session and wakes all threads waiting on startLock.
 */
package net.zenvalin.android.clnt.transfer;

class IdleWorker extends AbstractTransferThread {

    IdleWorker(TransferQueue owner) { super(owner); this.pool = owner; }

    private final TransferQueue pool;

    @Override public void run() {
        try {
            for (;;) {
                synchronized (pool.startLock) {
                    synchronized (pool.stateLock) {
                        if (pool.stopped) {

                            pool.fifthCount--;
                            return;
                        }
                    }
                    if (pool.fifthCount > pool.fifthMax) {

                        pool.fifthCount--;
                        return;
                    }
                    // Keep the pool filled up to its limit
                    if (pool.fifthCount < pool.fifthMax) {
                        IdleWorker task1 = new IdleWorker(pool);
                        task1.setDaemon(true);
                        task1.start();
                        pool.fifthCount++;
                    }
                }
                try {

                    AbstractTransferTask task = pool.takeFifth();
                    // A null take means there is no task, so the loop goes back to the stop and
                    // size checks.
                    if (task == null) { continue; }
                    try {
                        acquireWifiLock();
                        acquireWakeLock(task.getCopyMode());

                        task.runTransfer(this);
                    } finally {
                        releaseWakeLock();
                        releaseWifiLock();
                    }
                 } catch (Exception x) {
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
