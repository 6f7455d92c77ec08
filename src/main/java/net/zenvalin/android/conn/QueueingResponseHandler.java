/*
 * Receives the results of the pool's DirectoryListing commands and copies each file entry of a
 * finished listing into the pool's request queue, where takeResult hands them out. Every path
 * returns MRET_SUCCESS, so queuing never fails a command.
 */
package net.zenvalin.android.conn;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.DirectoryListResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.response.NameFilter;

class QueueingResponseHandler implements ResultListener {

    final WorkerPool pool;

    QueueingResponseHandler(WorkerPool outerClass) {
        this.pool = outerClass;
    }

    @Override
    public ResultCode onResult(NameFilter response)
    {
        ResultCode retCode = ResultCode.MRET_SUCCESS;
        if (response != null) {
            if (response instanceof DirectoryListResponse) {
                DirectoryListResponse listResponse = (DirectoryListResponse) response;
                // A pending listing has no entries yet, so only listings with other result codes
                // are queued.
                if (ResultCode.MRET_PENDING.getCode() != listResponse.getResCode()) {
                    List items = ((DirectoryListResponse) response).getList();
                    Iterator iter = items.iterator();
                    while(iter.hasNext()) {
                        FileEntryResponse item = (FileEntryResponse) iter.next();
                        if (item != null) {
                            // Retries one-second offers while the queue (capacity 100) is full, so
                            // the worker waits for takeResult to drain it. A pool stop ends the
                            // wait, and that item is dropped.
                            while (!pool.isStopping()) {
                                try {
                                    if (pool.requestQueue.offer(item, 1000, TimeUnit.MILLISECONDS)) break;
                                } catch (Exception exc) {}
                            }
                        }
                        // Once the pool is stopping, the listing's remaining entries are not
                        // queued.
                        if (pool.isStopping()) break;
                    }
                    retCode = ResultCode.MRET_SUCCESS;
                } else {
                    // a pending response carries no entries to queue
                    retCode = ResultCode.MRET_SUCCESS;
                }
            } else {
                retCode = ResultCode.MRET_SUCCESS;
            }
        } else {
            retCode = ResultCode.MRET_SUCCESS;
        }
        return retCode;
    }
}
