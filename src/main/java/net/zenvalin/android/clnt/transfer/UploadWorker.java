package net.zenvalin.android.clnt.transfer;

/**
 * Worker for the fourth queue. Each loop adds one worker while below the limit and exits when the
 * pool is stopped or over the limit. The count is decremented on both exits.
 */
class UploadWorker extends AbstractTransferThread {

    UploadWorker(TransferQueue owner) { super(owner); this.pool = owner; }

    private final TransferQueue pool;

    @Override public void run() {
        try {
            for (;;) {
                // The count checks and the spawn happen under startLock, so concurrent workers
                // cannot push the count past the limit.
                synchronized (pool.startLock) {
                    synchronized (pool.stateLock) {
                        if (pool.stopped) {

                            pool.fourthThreadCount--;
                            return;
                        }
                    }
                    if (pool.fourthThreadCount > pool.fourthThreadMax) {

                        pool.fourthThreadCount--;
                        return;
                    }
                    // Keep the pool filled up to its limit
                    if (pool.fourthThreadCount < pool.fourthThreadMax) {
                        Thread task = new UploadWorker(pool);
                        task.setDaemon(true);
                        task.start();
                        pool.fourthThreadCount++;
                    }
                }
                try {
                    // A null task just starts the next loop.
                    TransferTask2 task = pool.takeFourth();
                    if (task == null) { continue; }
                    try {
                        acquireWifiLock();
                        acquireWakeLock(task.primaryLockKey());
                        // Uploads hold wake locks for both task keys.
                        acquireWakeLock(task.secondaryLockKey());
                        task.execute(this);
                    } finally {
                        // The state change is signalled and the locks are released even when
                        // execute throws.
                        notifyStateChanged();
                        releaseWakeLock();
                        releaseWifiLock();
                    }
                 } catch (Exception x) {
                }
            }
        } finally {
            // On exit the session is released and threads waiting on startLock are woken.
            releaseSession();
            synchronized (pool.startLock) {
                try { pool.startLock.notifyAll(); } catch(Exception ignore){}
            }
        }
    }
}
