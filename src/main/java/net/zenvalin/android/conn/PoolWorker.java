/*
 * Worker thread for a WorkerPool. It takes directory URLs from the pool one at a time and runs a
 * DirectoryListing for each against the pool's base URL, with the pool's stop check and result
 * handler attached. It ends when no URL is left or the pool is stopping. Its running flag lets
 * takeResult tell whether results may still arrive.
 */
package net.zenvalin.android.conn;

import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.DirectoryListing;

class PoolWorker extends Thread {
    final WorkerPool pool;
    boolean running = false;

    PoolWorker(WorkerPool outerClass) {
        this.pool = outerClass;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void run()
    {

        this.running = true;
        try {
            String baseUrl = pool.baseUrl;
            while(true) {
                String directoryUrl = pool.pollUrl();
                if (directoryUrl == null || pool.isStopping()) break;
                if (directoryUrl.isEmpty()) continue;
                CancellableRequest command = new DirectoryListing(0, directoryUrl, baseUrl);
                command.setCancelChecker(pool.stopCheck);
                command.setResultListener(pool.responseHandler);
                command.execute();
            }
        } catch (Exception exc) {
        } finally {
            this.running = false;
        }
    }
}
