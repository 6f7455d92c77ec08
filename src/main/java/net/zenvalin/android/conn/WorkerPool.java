/*
 * Runs directory listings on background threads and hands their file entries to a consumer one at
 * a time. A caller queues URLs with addUrl, calls start with the base URL, then calls takeResult
 * repeatedly until it reports MRET_EOF; stop interrupts and joins the workers. Workers read URLs
 * from pendingUrls, QueueingResponseHandler fills requestQueue, and takeResult drains it.
 * stateLock guards the stopping flag, which workers, the handler and the cancel check read through
 * isStopping; pendingUrls is guarded by its own monitor.
 */
package net.zenvalin.android.conn;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.ResultHolder;

public class WorkerPool {

    private PoolWorker[] workers = new PoolWorker[10];
    private int workerCount = 0;
    private boolean stopping = false;
    private ArrayList pendingUrls = new ArrayList();
    private Object stateLock = new Object();

    String baseUrl = "";

    CancelCallback stopCheck = new PoolStopAdapter(this);
    ResultListener responseHandler = new QueueingResponseHandler(this);
    /**
     * Holds at most 100 buffered entries; when it is full, the handler makes the producing worker
     * wait.
     */
    BlockingQueue requestQueue = new ArrayBlockingQueue(100);

    final boolean isStopping() {
        synchronized(stateLock) {
            return stopping;
        }
    }

    final String pollUrl()
    {
        String ret = null;
        synchronized (pendingUrls) {
            if (!pendingUrls.isEmpty()) {
                ret = (String) pendingUrls.remove(0);
            }
        }
        return ret;
    }

    /**
     * Waits for the next entry in slices of at most one second, checking after each empty slice
     * whether any worker is still alive and running. If none is, one last non-blocking poll either
     * returns a late entry or reports MRET_EOF. If time runs out first, the result is
     * MRET_ERR_TIMEOUT. Example: a 2500 ms timeout polls for 1000, 1000 and then 500 ms. A zero
     * timeout still polls once without waiting.
     */
    public FileEntryResponse takeResult(long timeoutMillis, ResultHolder ret)
    {
        FileEntryResponse responseItem = null;
        ResultCode retCode = ResultCode.MRET_SUCCESS;
        do
        {
            long currentWait = timeoutMillis;
            if (currentWait > 1000L) currentWait = 1000L;
            timeoutMillis -= currentWait;

            try
            {
                responseItem = (FileEntryResponse) requestQueue.poll(currentWait, TimeUnit.MILLISECONDS);
            } catch (Exception exc) {}

            if (responseItem != null)
            {
                retCode = ResultCode.MRET_SUCCESS;
                break;
            }

            // 检查所有工作线程是否都已经执行完毕
            int localCount = 0;
            synchronized (stateLock) {
                localCount = workerCount;
            }
            int indexCheck = 0;
            for(; indexCheck < localCount; ++indexCheck) {
                if (workers[indexCheck] != null) {
                    // A worker counts as busy only while its thread is alive and its own running
                    // flag is set.
                    if (workers[indexCheck].isAlive() && workers[indexCheck].isRunning()) break;
                }
            }
            if (indexCheck >= localCount) {
                responseItem = (FileEntryResponse) requestQueue.poll();
                retCode = (responseItem != null) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_EOF;
                break;
            }

            retCode = ResultCode.MRET_ERR_TIMEOUT;
        } while(timeoutMillis > 0L);

        if (ret != null) {
            ret.result = retCode;
        }
        return responseItem;
    }

    public void clearPending()
    {
        synchronized (pendingUrls) {
            pendingUrls.clear();
        }
    }

    public void addUrl(String url)
    {
        if (url != null)
        {
            if (!url.isEmpty()) {
                synchronized (pendingUrls) {
                    pendingUrls.add(url);
                }
            }
        }
    }

    /**
     * Starts at most one worker, and only when URLs are pending. An empty pending list, or a stop
     * in progress, returns MRET_ERR_FAIL, and baseUrl is updated in either case. All slots are
     * cleared first so that no thread from an earlier run stays in the array.
     */
    public ResultCode start(String url)
    {
        ResultCode retCode = ResultCode.MRET_ERR_FAIL;
        int numWorkers = 0;
        synchronized (pendingUrls) {
            numWorkers = pendingUrls.size();
        }
        if (numWorkers > 1) {
            numWorkers = 1;
        }
        synchronized(stateLock)
        {
            this.baseUrl = url;
            if (!stopping) {
                for(int indexInit = 0; indexInit < workers.length; ++indexInit) {
                    workers[indexInit] = null;
                }
                for(workerCount = 0; workerCount < numWorkers; ++workerCount)
                {
                    workers[workerCount] = new PoolWorker(this);
                    workers[workerCount].setDaemon(true);
                    workers[workerCount].start();
                }
                if (workerCount <= 0) retCode = ResultCode.MRET_ERR_FAIL;
                else retCode = ResultCode.MRET_SUCCESS;
            }
        }
        return retCode;
    }

    /**
     * Sets stopping under the lock, then interrupts and joins the workers outside it. Workers call
     * isStopping, which needs stateLock, so joining while holding the lock would block them. If no
     * worker was started, nothing is flagged or waited on. pendingUrls is left intact;
     * clearPending empties it.
     */
    public void stop()
    {
        int localCount = 0;
        PoolWorker[] workersCopy = null; 
        try {
            synchronized (stateLock) {
                if (workerCount > 0) {
                    localCount = workerCount;
                    // The array itself is shared, not copied; only the count is a snapshot.
                    workersCopy = workers;
                    stopping = true;
                } else {
                    workersCopy = null;
                    localCount = 0;
                }
            }
            for(int indexStop = 0; indexStop < localCount; ++indexStop) {
                Thread localThread = workersCopy[indexStop];
                if (localThread != null) {
                    try {
                        localThread.interrupt();
                    } catch (Exception exc) {}
                }
            }
            for (int indexWait = 0; indexWait < localCount; ++indexWait)
            {
                Thread localThread = workersCopy[indexWait];
                if (localThread != null) {
                    try {
                        localThread.join();
                    } catch (Exception exc) {}
                }
            }

        } finally {
            // Clearing the flag in finally lets a later start() proceed even if an earlier step
            // threw.
            synchronized (stateLock) {
                stopping = false;
            }
        }
    }
}
