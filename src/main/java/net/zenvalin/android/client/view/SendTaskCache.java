/*
 * Keeps one send task's subtask results in three id lists, newest first (success or pending,
 * error, cancelled), plus a set of active ids and a bounded cache of SendInfo rows. Ids are added
 * to the lists only by recordResult: enqueueResult packs each id and code into one long on
 * pendingResults, and DrainResultsTask unpacks them on handler8, while flushResults rebuilds
 * everything from stored records. start must run first, as it creates successList and sets
 * session, cursor and info. successIds guards successList and cancelled, cacheOrder guards the row
 * cache and session objects, and each other collection is its own lock.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.store.TransferStats;
import net.zenvalin.store.WaitSendInfo;
import net.zenvalin.store.MessageInfo;

class SendTaskCache
{
    final SFLNearDevSendActivity activity;

    /**
     * Capacity of both the row cache and the pendingResults queue.
     */
    final int MAX_SIZE;
    int taskId;
    /**
     * Set by flushResults; while true, recordResult checks duplicates by scanning successList
     * because successIds was emptied.
     */
    boolean cancelled;

    Set activeIds;
    List errorList;
    List canceledList;
    List successList;
    Set successIds;

    /**
     * Insertion order of cached ids, oldest first, used for eviction; the list is also the lock
     * for itemCache.
     */
    List cacheOrder;
    Hashtable itemCache;

    DownloadManager session;
    WaitSendInfo cursor;
    MessageInfo info;

    BlockingQueue pendingResults;

    Runnable clearErrorsTask;

    DrainResultsTask drainTask;
    TransferStats statusBox;


    SendTaskCache(SFLNearDevSendActivity activity)
    {
        this.activity = activity;
        this.MAX_SIZE = 100;
        this.taskId = 0;
        this.cancelled = false;
        this.activeIds = new TreeSet();
        this.errorList = new LinkedList();
        this.canceledList = new LinkedList();
        this.successList = null;
        this.successIds = new TreeSet();
        this.cacheOrder = new ArrayList(MAX_SIZE);
        this.itemCache = new Hashtable();
        this.session = null;
        this.cursor = null;
        this.info = null;
        this.pendingResults = new ArrayBlockingQueue(MAX_SIZE);
        this.clearErrorsTask = new ClearErrorsTask(this);
        this.drainTask = new DrainResultsTask(this);
        this.statusBox = new TransferStats();
    }


    /**
     * Maps a position to a subtask id: 1 reads errors, 2 cancellations, 0 or any other value the
     * success list. A bad position, or successList still null before start, throws inside and
     * yields 0, which loadInfo rejects as no item.
     */
    public int getListItem(int listType, int index)
    {
        int result = 0;

        try
        {
            if (0 == listType)
            {
                int t;

                synchronized (successIds)
                {
                    t = ((Integer)successList.get(index));
                }

                return t;
            }
            else if (1 == listType)
            {
                int t;
                List localList = this.errorList;

                synchronized (localList)
                {
                    t = ((Integer)localList.get(index));
                }

                return t;
            }
            else if (2 == listType)
            {
                int t;
                List localList = this.canceledList;

                synchronized (localList)
                {
                    t = ((Integer)localList.get(index));
                }

                return t;
            }
            else
            {
                int t;

                synchronized (successIds)
                {
                    t = ((Integer)successList.get(index));
                }

                return t;
            }
        }
        catch (Exception e)
        { }

        return result;
    }


    /**
     * Reloads all results from the task's stored records on the calling thread, after making
     * recordResult deduplicate against successList itself so ids already listed are not added
     * twice.
     */
    public void flushResults()
    {
        synchronized(successIds)
        {
            this.cancelled = true;
            successIds.clear();
        }

        DownloadManager session = this.session;

        if (null == session)
            return;

        // Stops without refilling when the task's record cannot be loaded; taskId is narrowed to
        // short for this call.
        if (ResultCode.MRET_SUCCESS != session.loadRecord((short)this.taskId, this.cursor))
            return;

        // Posted before any drain, so handler8 empties the error and cancel lists before the
        // refilled results are recorded.
        this.activity.handler8.post(clearErrorsTask);

        if (ResultCode.MRET_SUCCESS == cursor.openPrimary(0))
        {
            try
            {
                while (true)
                {
                    if (!cursor.fetchPageCounted(info, false, true, false, null))
                        break;

                    int index = info.getPageCount();
                    ResultCode code = info.getStatus();

                    // Primary records with no status count as failures; the secondary walk below
                    // counts them as cancellations.
                    if (null == code)
                        code = ResultCode.MRET_ERR_FAIL;

                    enqueueResult(index, code);
                }
            }
            finally
            {
                cursor.releasePrimary();
            }
        }

        if (ResultCode.MRET_SUCCESS == cursor.openSecondary(0))
        {
            try
            {
                while (true)
                {
                    if (!cursor.fetchSecondary(info, false, true, false, null))
                        break;

                    int index = info.getPageCount();
                    ResultCode code = info.getStatus();

                    if (null == code)
                        code = ResultCode.MRET_ERR_CANCELED;

                    enqueueResult(index, code);
                }
            }
            finally
            {
                cursor.releaseSecondary();
            }
        }

        // Records whatever is still queued, including fewer than the 50 that make enqueueResult
        // post a drain itself.
        activity.handler8.post(drainTask);
    }


    public void markActive(int id)
    {
        synchronized (activeIds)
        {
            activeIds.add(id);
        }
    }


    /**
     * Prepares for a new task: successList is sized for totalCount plus 10, successIds, activeIds
     * and the row cache are emptied, and cursor and info are created from the session only when
     * absent.
     */
    public void start(int taskId, int totalCount, DownloadManager mgr)
    {
        synchronized (successIds)
        {
            this.taskId = taskId;
            this.successList = new ArrayList(totalCount + 10);
            successIds.clear();
            this.cancelled = false;
        }

        synchronized (activeIds)
        {
            activeIds.clear();
        }

        synchronized (cacheOrder)
        {
            cacheOrder.clear();
            itemCache.clear();

            // A null mgr falls back to the session from ExternalStorage.getInstance().
            if (null == mgr)
                session = ExternalStorage.getInstance();
            else
                session = mgr;

            if (null == cursor)
                cursor = session.newRecord();

            if (null == info)
                info = session.newInfo();
        }
    }


    /**
     * Packs the code into the high 32 bits and the id into the low 32: code 3 with id 7 gives
     * 0x0000000300000007. A null code, or code 0 with id 0, is not queued. offer waits up to 5
     * seconds for room, and once more than 50 values wait a drain is posted.
     */
    public void enqueueResult(int id, ResultCode code)
    {
        long value;
        if (null == code)
            return;
        // result code in the high 32 bits, subtask id in the low 32 bits
        if (0 == (value = ((long)code.getCode() << 32L) | id))
            return;

        try
        {
            this.pendingResults.offer(value, 5000, TimeUnit.MILLISECONDS);
            if (50 < this.pendingResults.size())
                this.activity.handler8.post(this.drainTask);
        }
        catch (Exception e)
        { }
    }


    /**
     * False when the position maps to id 0 or the row cannot be read.
     */
    public boolean fetchInfo(int listType, int index, SendInfo info)
    {
        boolean ok;
        ok = loadInfo(taskId, getListItem(listType, index), info);
        return ok;
    }


    public void unmarkActive(int id)
    {
        synchronized (activeIds)
        {
            activeIds.remove(id);
        }
    }


    /**
     * Success and pending put the id at the front of successList once; success also takes it out
     * of the cancel list, or failing that the error list. Cancelled goes to the front of the
     * cancel list and any other code to the error list, each only if absent. Pending leaves those
     * two lists unchanged.
     */
    public void recordResult(int id, int code)
    {
        if (
                (ResultCode.MRET_SUCCESS.getCode() == code) ||
                (ResultCode.MRET_PENDING.getCode() == code))
        {
            synchronized(successIds)
            {
                if (cancelled)
                {
                    if (!successList.contains(id))
                        successList.add(0, id);
                }
                else if (successIds.add(id))
                    successList.add(0, id);
            }

            if (ResultCode.MRET_SUCCESS.getCode() == code)
            {
                boolean changed;

                synchronized (this.canceledList)
                {
                    changed = this.canceledList.remove((Integer)id);
                }

                if (!changed)
                {
                    synchronized (this.errorList)
                    {
                        this.errorList.remove((Integer)id);
                    }
                }
            }
        }
        else if (ResultCode.MRET_ERR_CANCELED.getCode() == code)
        {
            synchronized (this.canceledList)
            {
                if (!this.canceledList.contains((Integer)id))
                    this.canceledList.add(0, id);
            }
        }
        else
        {
            synchronized (this.errorList)
            {
                if (!this.errorList.contains((Integer)id))
                    this.errorList.add(0, id);
            }
        }
    }


    /**
     * Serves rows from at most MAX_SIZE cached entries, evicted in insertion order since hits do
     * not reorder cacheOrder. A miss reads into the shared info object and fills a SendInfo,
     * reusing the evicted one when full: with 100 ids cached, a new id drops cacheOrder's first. A
     * cached row whose result is not success gets its offset refreshed from live stats. The
     * caller's info receives a copy.
     */
    public boolean loadInfo(int taskId, int id, SendInfo info)
    {
        boolean result;

        if (0 == id)
            return false;

        synchronized(cacheOrder)
        {
            SendInfo item = (SendInfo)itemCache.get(id);

            if (null == item)
            {
                DownloadManager mgr = session;

                if (null == mgr)
                    return false;

                if (ResultCode.MRET_SUCCESS != mgr.loadInfo(taskId, id, this.info))
                    return false;

                if (MAX_SIZE <= cacheOrder.size())
                    item = (SendInfo)itemCache.remove(cacheOrder.remove(0));

                if (null == item)
                    item = new SendInfo(activity);

                item.offset = this.info.getSecondPacked();
                item.total  = this.info.getFirstPacked();
                item.index  = id;
                item.name   = this.info.getName();
                item.result = this.info.getStatus();

                cacheOrder.add(id);
                itemCache.put(id, item);
            }
            else if (!(ResultCode.MRET_SUCCESS == item.result))
            {
                if (ResultCode.MRET_SUCCESS == session.getLongStats(taskId, item.index, this.statusBox))
                    item.offset = statusBox.startTime;
            }

            info.offset = item.offset;
            info.total  = item.total;
            info.index  = item.index;
            info.name   = item.name;
            info.result = item.result;

            result = true;
        }

        return result;
    }


    public boolean isActive(int id)
    {
        synchronized (activeIds)
        {
            return activeIds.contains(id);
        }
    }


    /**
     * 1 counts errors, 2 cancellations, any other value the success list, which counts 0 before
     * start creates it.
     */
    public int countForList(int listType)
    {
        int count;

        if (1 == listType)
        {
            List localList = errorList;

            synchronized (localList)
            {
                count = localList.size();
            }
        }
        else
        {
            if (2 == listType)
            {
                List localList = canceledList;

                synchronized (localList)
                {
                    count = localList.size();
                }
            }
            else
            {
                synchronized (successIds)
                {
                    if (null != successList)
                        count = successList.size();
                    else
                        count = 0;
                }
            }
        }

        return count;
    }

}
