package net.zenvalin.android.client.common;

import android.content.Context;

import app.archive.ResultCode;
import net.zenvalin.store.SlotCursor;
import net.zenvalin.store.StoreBase;
import net.zenvalin.store.SubtaskDatabase;
import net.zenvalin.store.TaskDatabase;
import net.zenvalin.store.TaskIdStore;
import net.zenvalin.store.WaitSendInfo;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.TransferStats;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds a queue of task entries kept in ascending timestamp order, plus ids that the record scan
 * skips.
 */
public class DownloadManager extends StoreBase {

    File baseDir = new File("");
    private boolean baseDirSet = false;

    private static Object instanceLock = new Object();
    private static DownloadManager instance = null;

    private ArrayList queue = new ArrayList();
    private Object queueLock = new Object();
    /**
     * -2 means start from the newest entry; -1 means the cursor has passed the oldest entry, so
     * nothing more is returned.
     */
    private int queueCursor = -2;

    private Set pendingIds;
    private Set pendingPairs = new HashSet();

    WaitSendInfo session;
    TransferCommand writer;

    protected DownloadManager() {
        this.pendingIds = new HashSet();
        this.session = newRecord();
        this.writer = new TransferCommand();
        instances.add(this);
    }

    static boolean stopRequested = false;
    static boolean paused = false;

    static Object stateLock = new Object();
    static Context appContext = null;
    static List<DownloadManager> instances = Collections.synchronizedList(new ArrayList<DownloadManager>(10));
    static Thread worker = null;

    /**
     * Clears the stop and pause flags and starts a daemon cleaner thread; each call starts another
     * one.
     */
    public static void initialize(Context context) {
        appContext = context;

        synchronized (stateLock) {
            stopRequested = false;
            paused = false;
            worker = new CacheCleanerThread(appContext);
            worker.setDaemon(true);
            worker.start();
        }
    }

    public static DownloadManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new DownloadManager();
            }
        }
        return instance;
    }

    /**
     * Call only after initialize, since worker is null until then.
     */
    public static void stop() {
        synchronized (stateLock) {
            worker.interrupt();
            stopRequested = true;
        }
    }

    /**
     * Stops early if the base directory changes during the scan. Records that are queued or have a
     * pending id are left alone. Any other record still MRET_PENDING becomes MRET_ERR_PENDING, and
     * a paused flag is cleared.
     */
    void processQueue() {
        int count = 0;
        WaitSendInfo record = this.newRecord();
        File dir = this.baseDir;
        SlotCursor cursor = this.openCursor(false);
        ResultCode result = ResultCode.MRET_SUCCESS;
        if (cursor != null) {
            try {
                while (cursor.readRecords(record, true, false) && this.baseDir != null && dir.equals(this.baseDir)) {
                    int next = count + 1;
                    // Yield briefly every 256 records.
                    if (255 == (count & 255)) {
                        try {
                            Thread.sleep(20L);
                        } catch (Exception e) {
                            ;
                        }
                    }

                    ResultCode lastResult = record.getLastResult();
                    if (this.isPendingId((int) record.getFileId()) || this.containsEntry(record.getFileId())) {
                        count = next;
                    } else {
                        if (ResultCode.MRET_PENDING == lastResult || record.isPaused()) {
                            if (ResultCode.MRET_PENDING == lastResult) {
                                this.setShortResult(record.getFileId(), ResultCode.MRET_ERR_PENDING);
                            }

                            if (record.isPaused()) {
                                this.setShortFlag(record.getFileId(), false, false);
                            }
                        }

                        count = next;
                    }
                }
            } finally {
                // Released even when the scan throws.
                cursor.release();
            }
        }
    }

    @Override
    public ResultCode deleteRecord(short id) {
        // session and writer are shared fields, so each stays locked while it is in use.
        synchronized (this.session) {
            if (ResultCode.MRET_SUCCESS == this.loadRecord(id, this.session)) {
                synchronized (this.writer) {
                    this.writer.reset();
                    this.writer.parseLine(this.session.getFileName());
                    this.writer.storePayload("");
                }
            }
        }

        // The queue entry and files are touched only when the store reports success.
        ResultCode result = super.deleteRecord(id);
        if (ResultCode.MRET_SUCCESS == result) {
            this.removeEntry(id);
            File dataFile = this.getDataFile(id);
            if (dataFile != null && !dataFile.delete()) {
                // A file that cannot be deleted now is deleted when the JVM exits.
                dataFile.deleteOnExit();
            }

            File indexFile = this.getIndexFile(id);
            if (indexFile != null && !indexFile.delete()) {
                indexFile.deleteOnExit();
            }

            File metaFile = this.getMetaFile(id);
            if (metaFile != null && !metaFile.delete()) {
                metaFile.deleteOnExit();
            }
        }

        return result;
    }

    public short getType() {
        return 1;
    }

    public void addPendingId(int id) {
        synchronized (this.pendingIds) {
            this.pendingIds.add(id);
        }
    }

    // Both ints are packed into one long key.
    public void addPendingPair(int first, int second) {
        // For example, first 1 and second 2 give 0x100000002.
        this.pendingPairs.add((long) first << 32 | (long) second);
    }

    public void clearQueue() {
        synchronized (this.queueLock) {
            this.queue.clear();
            // Reading starts again from the newest entry once the queue refills.
            this.queueCursor = -2;
        }
    }

    /**
     * Returns the newest not-done entry at or before the cursor without moving the cursor. Returns
     * null when the queue is empty or the cursor is -1.
     */
    public TaskState getCurrentEntry() {
        synchronized (this.queueLock) {
            TaskState entry;
            if (this.queue.isEmpty() || -1 == this.queueCursor) {
                return null;
            }

            int position = this.queueCursor;
            // A cursor of -2, or one past the end, falls back to the newest entry.
            if (position < 0 || this.queue.size() <= position) {
                position = this.queue.size() - 1;
            }

            do {
                entry = (TaskState) this.queue.get(position);
                if (entry != null && !entry.done) {
                    return entry;
                }

                --position;
            } while (position >= 0);

            return null;
        }
    }

    public int queueSize() {
        synchronized (this.queueLock) {
            return this.queue.size();
        }
    }

    public boolean containsEntry(int id) {
        synchronized (this.queueLock) {
            for (int position = this.queue.size() - 1; position >= 0; --position) {
                if (id == ((TaskState) this.queue.get(position)).index) {
                    return true;
                }
            }

            return false;
        }
    }

    public TaskState getEntry(int position) {
        synchronized (this.queueLock) {
            return position >= 0 && this.queue.size() > position ? (TaskState) this.queue.get(position) : null;
        }
    }

    /**
     * The progress of a job moved on from page pageNum (the recipient before the one info
     * describes): the stats of that page, which updateLongStats may still hold only in memory,
     * are written through to the store.
     */
    public ResultCode updatePageInfo(short fileId, int pageNum, MessageInfo info) {
        TransferStats stats = new TransferStats();
        ResultCode rc = getLongStats(fileId, pageNum, stats);
        if (ResultCode.MRET_SUCCESS != rc) {
            return rc;
        }
        return storeLongStats(fileId, pageNum, stats.startTime, stats.endTime, false, true, stats.totalSize);
    }

    public File getDataFile(int id) {
        return AppPrefs.getInstance().getFilterSetFile(id);
    }

    protected File getBaseDir() {
        return this.baseDir;
    }

    public File getIndexFile(int id) {
        return AppPrefs.getInstance().getGcmDirFile(id);
    }

    public File getMetaFile(int id) {
        return AppPrefs.getInstance().getFileListFile(id);
    }

    public boolean isPendingId(int id) {
        synchronized (this.pendingIds) {
            return this.pendingIds.contains(id);
        }
    }

    public boolean isPendingPair(int first, int second) {
        return this.pendingPairs.contains((long) first << 32 | (long) second);
    }

    /**
     * Stores the paused state of a queued send (a pause or resume that the device accepted).
     * With persist the record is written back to the store.
     */
    public ResultCode updateSendState(short id, boolean paused, boolean persist) {
        WaitSendInfo record = newRecord();
        ResultCode rc = loadRecord(id, record);
        if (ResultCode.MRET_SUCCESS == rc) {
            record.setPaused(paused);
            if (persist) {
                rc = saveRecord(record);
            }
        }
        return rc;
    }

    /**
     * Returns the entry at the cursor (the newest when it is -2). Moves the cursor back past any
     * done entries, so it ends on an undone entry or on -1.
     */
    public TaskState nextEntry() {
        synchronized (this.queueLock) {
            TaskState found = null;

            while (!this.queue.isEmpty() && -1 != this.queueCursor) {
                int position = this.queueCursor;
                if (position < 0 || this.queue.size() <= position) {
                    position = this.queue.size() - 1;
                }

                if (found == null) {
                    found = (TaskState) this.queue.get(position);
                }

                this.queueCursor = position - 1;
                TaskState previous;
                if (this.queueCursor >= 0) {
                    previous = (TaskState) this.queue.get(this.queueCursor);
                } else {
                    previous = null;
                }

                if (previous == null || !previous.done) {
                    return found;
                }
            }

            return null;
        }
    }

    public boolean hasCurrentEntry() {
        return null != this.getCurrentEntry();
    }

    public void removeEntry(int id) {
        synchronized (this.queueLock) {
            for (int position = this.queue.size() - 1; position >= 0; --position) {
                if (id == ((TaskState) this.queue.get(position)).index) {
                    this.queue.remove(position);
                    // Removing at or before the cursor shifts entries left, so the cursor moves
                    // with them.
                    if (position <= this.queueCursor) {
                        --this.queueCursor;
                    }
                    break;
                }
            }
        }
    }

    public boolean isEntryActive(int id) {
        synchronized (this.queueLock) {
            for (int position = this.queue.size() - 1; position >= 0; --position) {
                TaskState entry = (TaskState) this.queue.get(position);
                if (id == entry.index) {
                    return !entry.done;
                }
            }
            return false;
        }
    }

    /**
     * Check and add happen under one lock, so only one caller gets true for a given id.
     */
    public boolean tryAddPendingId(int id) {
        synchronized (this.pendingIds) {
            if (this.pendingIds.contains(id)) {
                return false;
            } else {
                this.pendingIds.add(id);
                return true;
            }
        }
    }

    // Inserts the id in timestamp order, moving an existing entry for it instead of adding a second one.
    public void enqueue(int id, long timestamp) {
        // Ids of zero or below are ignored.
        if (id > 0) {
            synchronized (this.queueLock) {
                TaskState moved = null;

                int insertAt = -1;
                for (int position = this.queue.size() - 1; position >= 0; --position) {
                    TaskState entry = (TaskState) this.queue.get(position);
                    if (insertAt < 0 && entry.timestamp <= timestamp) {
                        insertAt = position + 1;
                    }

                    if (entry.index == id) {
                        // An unset insertAt means every entry from here to the end is newer.
                        // insertAt equal to position + 1 means the entry already sits in place.
                        // Either way the entry and its timestamp stay unchanged.
                        if (insertAt < 0 || insertAt == position + 1) {
                            return;
                        }

                        if (insertAt > 0) {
                            moved = (TaskState) this.queue.remove(position);
                            if (position <= this.queueCursor) {
                                --this.queueCursor;
                            }
                            // The removal shifts the target slot left by one.
                            --insertAt;
                        }
                    }
                }

                if (insertAt < 0) {
                    insertAt = 0;
                }

                if (insertAt == this.queue.size()) {
                    // An entry added at the end is the newest, so reading restarts from it.
                    this.queueCursor = -2;
                }

                if (moved != null) {
                    moved.timestamp = timestamp;
                } else {
                    moved = new TaskState(this, id, timestamp);
                }

                this.queue.add(insertAt, moved);
                // Inserting at or before the cursor shifts entries right, so the cursor moves
                // with them.
                if (insertAt <= this.queueCursor) {
                    ++this.queueCursor;
                }
                // Caps the queue at 500 by dropping the oldest entry. The cursor shifts down with
                // the entries, and a negative cursor stays negative.
                if (this.queue.size() > 500) {
                    this.queue.remove(0);
                    --this.queueCursor;
                }
            }
        }
    }

    @Override
    protected void startWorker(boolean force) {
        // Every call, including each base-directory change, starts another poll thread.
        super.startWorker(force);
        PollThread thread = new PollThread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public boolean setBaseDir(File dir) {
        boolean result;
        // Only an existing directory is accepted. The worker restarts only when the directory
        // actually changes.
        if (dir != null && dir.isDirectory()) {
            File previous = this.baseDir;
            this.baseDir = dir;
            this.baseDirSet = true;
            if (previous == null || !previous.equals(dir)) {
                this.startWorker(true);
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public void removePendingId(int id) {
        synchronized (this.pendingIds) {
            this.pendingIds.remove(id);
        }
    }

    public void removePendingPair(int first, int second) {
        this.pendingPairs.remove((long) first << 32 | (long) second);
    }

    @Override
    public boolean isOpen() {
        // True once any directory has been accepted; PollThread waits for this.
        return this.baseDirSet;
    }

    @Override
    public ResultCode initialize() {
        return FileSubTaskDb.verifyAll(this.baseDir);
    }

    @Override
    protected String getFilePath() {
        return (new FileTaskDb()).resolvePath(this.baseDir);
    }

    @Override
    protected SubtaskDatabase createLongAccess(int id) {
        return new FileSubTaskDb(this.baseDir, id, AppPrefs.getInstance().getDefaultCode());
    }

    @Override
    protected TaskDatabase createShortAccess() {
        return new FileTaskDb(this.baseDir);
    }

    @Override
    protected TaskDatabase openPageStore() {
        return new ErrorStore(this.baseDir);
    }

    @Override
    protected TaskDatabase openBackupStore() {
        return new CancelStore(this.baseDir);
    }

    @Override
    protected TaskIdStore openPageIndex() {
        return new ErrorCheckStore(this.baseDir);
    }

    @Override
    protected TaskIdStore openBackupIndex() {
        return new CancelCheckStore(this.baseDir);
    }

    @Override
    protected long getStoredSize() {
        return FileSubTaskDb.totalSize(this.baseDir);
    }
}
