/*
 * Pool worker thread serving the third task slot of the TransferQueue. On each pass of its loop,
 * while holding startLock, it exits with thirdCount decremented if the pool is stopped or over
 * thirdMax, and it starts one more daemon worker if the count is below thirdMax. It then takes a
 * task and runs it while holding wifi and wake locks, printing any exception and looping on. On
 * exit it releases the session and wakes all threads waiting on startLock.
 */
package net.zenvalin.android.clnt.transfer;

class DownloadWorker extends AbstractTransferThread {

    DownloadWorker(TransferQueue owner) { super(owner); this.pool = owner; }

    private final TransferQueue pool;

    @Override public void run() {
        try {
            for (;;) {
                synchronized (pool.startLock) {
                    synchronized (pool.stateLock) {
                        if (pool.stopped) {

                            pool.thirdCount--;
                            return;
                        }
                    }
                    // A surplus worker leaves so the count settles at the limit. For example, with
                    // thirdCount 4 and thirdMax 3 one worker exits and the count drops to 3.
                    if (pool.thirdCount > pool.thirdMax) {

                        pool.thirdCount--;
                        return;
                    }
                    // Keep the pool filled up to its limit
                    if (pool.thirdCount < pool.thirdMax) {
                        Thread task = new DownloadWorker(pool);
                        task.setDaemon(true);
                        task.start();
                        pool.thirdCount++;
                    }
                }
                try {
                    AbstractTransferTask task = pool.takeThird();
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
