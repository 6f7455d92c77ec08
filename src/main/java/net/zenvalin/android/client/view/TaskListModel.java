/*
 * Keeps the ordered list of sub-task ids for one transfer and a bounded cache of their TaskInfo,
 * loaded from a DownloadManager. pendingIds guards the id list, the pending set, loading,
 * firstIndex and pageSize, while cacheOrder guards the cache, taskSource and the shared reader.
 * reset() must run first to choose the source. reload() rebuilds the id list and hands it to a
 * TaskListUpdater on the UI thread, addTaskId prepends ids as they arrive, and fillInfo serves row
 * data.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.InternalStorage;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.TransferStats;
import net.zenvalin.store.WaitSendInfo;

/**
 * this class provides scrollable & partial access to the download queue,
 * for display by the active gui
 */
class TaskListModel {
    final SFLNearDevReceiveActivity activity;
    /**
     * Cap on cached TaskInfo entries; once 70 are held, the oldest insertion is evicted.
     */
    final int maxCachedTasks;
    /**
     * Set from reset's skip argument and reused as the transfer id in fillInfoAt and as the record
     * key in reload.
     */
    int firstIndex;
    int pageSize;
    boolean loading;
    List taskIdList;
    /**
     * Ids already prepended outside a reload, used to drop duplicates; also the lock object for
     * the list state.
     */
    Set pendingIds;
    /**
     * Insertion order of cached ids, oldest first; also the lock for cache, taskSource and reader.
     */
    List cacheOrder;
    Hashtable cache;
    DownloadManager taskSource;
    MessageInfo reader;
    TransferStats reusableInfo;

    TaskListModel(SFLNearDevReceiveActivity act) {
        activity = act;
        maxCachedTasks = 70;
        firstIndex = 0;
        pageSize = 100;
        loading = false;
        taskIdList = null;
        pendingIds = new TreeSet<Integer>();
        cacheOrder = new ArrayList<Integer>(maxCachedTasks);
        cache = new Hashtable();
        taskSource = null;
        reader = null;
        reusableInfo = new TransferStats();
    }

    public int getCount() {
        synchronized (pendingIds) {
            return (taskIdList != null) ? taskIdList.size() : 0;
        }
    }

    /**
     * @param position is the position in the subtask queue
     * @return the task ID at that position, or 0 if there is none
     */
    public int getTaskId(int position) {
        synchronized (pendingIds) {
            int taskId = 0;
            try {
                // A null list or an out-of-range position throws, which is swallowed so 0 is
                // returned.
                taskId = (int) taskIdList.get(position);
            } catch (Exception e) {}

            return taskId;
        }
    }

    public void reset(int skip,int size, DownloadManager transfer) {

        synchronized (pendingIds) {
            firstIndex = skip;
            pageSize = size;
            taskIdList = new ArrayList<Integer>(size + 10);
            pendingIds.clear();
            loading = false;
        }

        synchronized (cacheOrder) {
            cacheOrder.clear();
            cache.clear();

            if (null == transfer) {
                taskSource = InternalStorage.getInstance();
            } else {
                taskSource = transfer;
            }

            // reader is created only on the first reset and kept across later ones.
            if (null == reader) {
                reader = taskSource.newInfo();
            }
        }
    }

    public void reload(boolean active) {
        synchronized (pendingIds) {
            loading = true;
            pendingIds.clear();
        }

        // Only an active reload with a positive firstIndex and a source fetches anything;
        // otherwise loading is set but the id list is left as it is.
        if (active && firstIndex > 0 && null != taskSource) {
            // The key is truncated to 16 bits, e.g. 40000 becomes -25536.
            short transparency = (short)firstIndex;
            DownloadManager transfer = taskSource;
            MessageInfo msgInfo = reader;
            WaitSendInfo info = transfer.newRecord();
            ResultCode opRet = transfer.loadRecord(transparency, info);
            if (ResultCode.MRET_SUCCESS == opRet) {
                TransferCommand cmd = new TransferCommand();
                String reqPath = info.getFileName();
                cmd.parseLine(reqPath);
                boolean recursive = cmd.isDirOrMulti();
                // Only directory or multi-file requests have sub-task pages to list.
                if (recursive) {
                    List list = new ArrayList<Integer>(pageSize + 10);
                    info.loadPagesSync(0, true);
                    try {
                        int id = 0;
                        if (null == msgInfo) msgInfo = transfer.newInfo();
                        // Held during fetching because msgInfo is normally the shared reader that
                        // fillInfo also fills.
                        synchronized (cacheOrder) {
                            while (info.fetchPageWith(msgInfo, true, false, false)) {
                                id = msgInfo.getPageCount();
                                // Each page count is inserted at the front, so the last page
                                // fetched ends up first.
                                list.add(0,id);
                            }
                        }
                        activity.runOnUiThread(new TaskListUpdater(this,list));
                    } finally {
                        info.releasePages();
                    }
                }
            }
        }

    }

    /**
     * copies the info of a task into the given object, keeping recently used entries cached
     */
    public boolean fillInfo(int transId,int taskId,TaskInfo info) {
        if (0 == taskId) return false;
        synchronized (cacheOrder) {
            TaskInfo cachedTask = (TaskInfo) cache.get(taskId);
            if (null == cachedTask) {
                if (null == taskSource) return false;
                ResultCode opRet = taskSource.loadInfo(transId, taskId, reader);
                if (ResultCode.MRET_SUCCESS != opRet) return false;
                // Eviction follows insertion order, not use: a hit does not move its id, and the
                // evicted TaskInfo object is reused for the new entry, e.g. the 71st load recycles
                // the object of the first cached id.
                if (cacheOrder.size() >= maxCachedTasks) {
                    cachedTask = (TaskInfo) cache.remove(cacheOrder.remove(0));
                }
                if (null == cachedTask)
                    cachedTask = new TaskInfo(activity);
                cachedTask.bytesDone = reader.getSecondPacked();
                cachedTask.totalBytes = reader.getFirstPacked();
                cachedTask.taskId = taskId;
                cachedTask.path = reader.getName();
                cachedTask.result = reader.getStatus();
                cacheOrder.add(taskId);
                cache.put(taskId, cachedTask);
            } else {
                // On a hit, an unfinished task refreshes bytesDone from reusableInfo.startTime via
                // getLongStats, and a successful one is shown as complete.
                if (ResultCode.MRET_SUCCESS != cachedTask.result) {
                    ResultCode opRet = taskSource.getLongStats(transId, cachedTask.taskId, reusableInfo);
                    if (ResultCode.MRET_SUCCESS == opRet) {
                        cachedTask.bytesDone = reusableInfo.startTime;
                    }
                } else {
                    cachedTask.bytesDone = cachedTask.totalBytes;
                }
            }

            info.bytesDone = cachedTask.bytesDone;
            info.totalBytes = cachedTask.totalBytes;
            info.taskId = cachedTask.taskId;
            info.path = cachedTask.path;
            info.result = cachedTask.result;
        }
        return true;
    }

    public boolean fillInfoAt(int position,TaskInfo info) {
        int taskId;
        synchronized (pendingIds) {
            try { taskId = (Integer) taskIdList.get(position); } catch(Exception e) { return false; }
        }
        return fillInfo(firstIndex,taskId,info);
    }

    /**
     * @param taskId is the id of the newly received task
     */
    public void addTaskId(int taskId) {
        synchronized (pendingIds) {
            // During a reload pendingIds is not consulted, so duplicates are found by scanning the
            // list; in this class only reset() clears loading.
            if (loading) {
                if (!taskIdList.contains(taskId))
                    taskIdList.add(0, taskId);
                return;
            }
            // Newest ids go to the front; an id already in pendingIds is ignored.
            if (pendingIds.add(taskId)) taskIdList.add(0,taskId);
        }
    }

}
