/*
 * Pool worker thread serving the fourth task slot of the TransferQueue. On each loop pass, while
 * holding startLock, it leaves with fourthCount decremented if the pool is stopped or above
 * fourthMax, and it starts one extra daemon worker if the count is below fourthMax. It then takes
 * a task and runs it under wifi and wake locks, dropping any exception. On exit it releases the
 * session and wakes all threads waiting on startLock.
 */
package net.zenvalin.android.clnt.transfer;

class UploadWorker extends AbstractTransferThread {

    UploadWorker(TransferQueue owner) { super(owner); this.pool = owner; }

    private final TransferQueue pool;

    @Override public void run() {
        try {
            for (;;) {
                synchronized (pool.startLock) {
                    synchronized (pool.stateLock) {
                        if (pool.stopped) {

                            pool.fourthCount--;
                            return;
                        }
                    }
                    if (pool.fourthCount > pool.fourthMax) {

                        pool.fourthCount--;
                        return;
                    }
                    // Keep the pool filled up to its limit
                    if (pool.fourthCount < pool.fourthMax) {
                        Thread task = new UploadWorker(pool);
                        task.setDaemon(true);
                        task.start();
                        pool.fourthCount++;
                    }
                }
                try {
                    AbstractTransferTask task = pool.takeFourth();
                    if (task == null) { continue; }
                    try {
                        acquireWifiLock();
                        acquireWakeLock(task.getCopyMode());
                        acquireWakeLock(task.getCopyMode());
                        task.runTransfer(this);
                    } finally {
                        // notifyStateChanged runs after every task, even a failed one, before the
                        // locks are released.
                        notifyStateChanged();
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
