/*
 * Keeps transfer tasks and their pages in two kinds of store: a short store of TaskRecord rows
 * keyed by a short slot id, and SubtaskDatabase stores of page rows keyed by page number. Row 0 of
 * each store holds an allocation counter, which allocateSlot, allocateIndex and allocateLongIndex
 * advance under a lock. saveRecord, saveInfo and storeInfo write rows and link overflow rows
 * through each row's sub code, and loadRecord and deleteRecord follow those links. Stats and flags
 * are cached in hashtables that reads prefer and that reach disk only when forced or after an
 * interval. slotStates, cursor and lastSlot form an in-memory slot table guarded by slotLock.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.net.util.NetUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Subclasses must supply the page and backup stores with their indexes, isOpen and initialize; the
 * database factories, the file path and the slot limit have defaults that can be overridden.
 */
public abstract class StoreBase {

    // slot state markers kept in slotStates
    public static final int reservedSlot = ResultCode.INVALID_VALUE.getCode() - 1;
    /**
     * reservedSlot is one below ResultCode.INVALID_VALUE's code and freeSlot is two below it. A
     * slot whose state holds either marker does not lower cursor when releaseSlot, clearSlot or
     * deleteRecord frees it again.
     */
    public static final int freeSlot = reservedSlot - 1;

    /**
     * Lock stripes for saveInfo, which picks lockPool[slot % 32]: slots 5 and 37 share one lock
     * and wait for each other, while slots 5 and 6 can save at the same time.
     */
    private static Object[] lockPool = new Object[32];

    static {
        // Every stripe must hold an object before saveInfo synchronizes on it, so the pool is
        // filled once when the class loads.
        for (int i = 0; i < lockPool.length; i++) {
            lockPool[i] = new Object();
        }
    }

    /**
     * Serializes the read-increment-write of the row-0 counters in allocateSlot and
     * allocateLongIndex; both methods share this one lock.
     */
    Object dbLock = new Object();
    /**
     * Passed to storeInfo when saveInfo chains page ids into the page store (pendingLock) or the
     * backup store (cancelLock).
     */
    private Object pendingLock = new Object();
    private Object cancelLock = new Object();
    /**
     * Guards slotStates, cursor and lastSlot; every method that reads or writes them takes this
     * lock, although countPending only copies the array reference under it.
     */
    Object slotLock = new Object();
    /**
     * Starts at -1, and saveRecord moves it forward only once it is 0 or more; reset sets it to 0
     * only when slotStates exists. Frees lower it only while it is above 0.
     */
    int cursor = -1;
    /**
     * Compared with the slot id when saveRecord inserts a new row; reset sets it back to 0.
     */
    int lastSlot = 0;
    /**
     * Indexed by slot id and holding a result code or one of the two markers; when null, every
     * update of the table is skipped, and index 0 is never written because all writers require a
     * slot id above 0.
     */
    int[] slotStates = null;
    /**
     * Ids marked through setPinned; ids of 0 or below are neither added nor reported by isPinned.
     */
    private Set pinnedKeys = Collections.synchronizedSet(new HashSet());
    /**
     * Cached TransferStats per Short slot id. storeShortStats adds entries, saveRecord drops them
     * when the task's result is not pending, and loadRecord and getShortStats let a cached entry
     * override the stored row.
     */
    Hashtable shortEntries = new Hashtable();
    /**
     * Cached Boolean flag per Short slot id; a cached value wins over the flag in the stored row
     * in loadRecord and isShortFlagSet.
     */
    Hashtable shortFlags = new Hashtable();
    /**
     * Cached page stats keyed by ((long) id << 32) | pageNum. Example: id 3, page 7 gives 3 *
     * 4294967296 + 7 = 12884901895. Page numbers are always above 0 here, so the low word never
     * carries a sign.
     */
    Hashtable longEntries = new Hashtable();
    /**
     * Cached Boolean page flags under the same id/page key as longEntries.
     */
    Hashtable longFlags = new Hashtable();
    Object syncLock = new Object();
    boolean dirty = false;
    boolean running = false;

    protected StoreBase() {
    }

    /**
     * Returns the next slot id from the counter in row 0 of the short store and deletes whatever
     * chain still sits under that id, or returns 0 when row 0 cannot be read or written. A missing
     * row 0 is created with serial 2 and slot 1 is handed out. Otherwise the stored serial is
     * returned and serial + 1 is written back, wrapping to 1 at getSlotLimit(). Example with limit
     * 4096: serial 4095 returns 4095 and stores 1, since 4096 is not below the limit.
     */
    public short allocateSlot() {
        short result = 0;
        TaskRecord outBuf;
        TaskDatabase dbAccess = createShortAccess();
        TaskRecord record = new TaskRecord();
        record.setShortValue((short) 0);

        // The database is opened before the lock is taken, but row 0 is read and written only
        // while dbLock is held.
        dbAccess.open();
        synchronized (dbLock) {
            ResultCode rc;
            // outBuf and record name the same TaskRecord, so setting the key on record changes the
            // row that later reads through outBuf fetch.
            outBuf = record;
            rc = dbAccess.getRecord(record);
            // No row 0 yet: this is the first allocation in this store.
            if (ResultCode.MRET_ERR_NO_EXIST == rc) {
                result = 1;
                outBuf.setSerial(2L);
                outBuf.setStamp(1L);
                outBuf.setTimestamp(0L);
                outBuf.setCount(0);
                outBuf.setIndex(0);
                rc = dbAccess.insertRecord(record);
                if (ResultCode.MRET_SUCCESS != rc) {
                    result = 0;
                }
            } else if (ResultCode.MRET_SUCCESS == rc) {
                short allocationBase = getSlotLimit();
                // Masking with 0x7FFF keeps the stored serial between 0 and 32767, so the cast to
                // short never turns negative.
                result = (short) (outBuf.getSerial() & 0x00007FFF);
                if (allocationBase <= (short) (result + 1)) {
                    outBuf.setSerial(1L);
                } else {
                    outBuf.setSerial((long) (result + 1));
                }
                // The stamp grows by one per allocation until it reaches the slot limit and then
                // stays there.
                if (outBuf.getStamp() < allocationBase) {
                    outBuf.setStamp(outBuf.getStamp() + 1L);
                }
                rc = dbAccess.putRecord(record);
                if (ResultCode.MRET_SUCCESS != rc) {
                    result = 0;
                }
            }
            // A slot id is only handed out after row 0 was written successfully, so a failed write
            // never clears a chain.
            if (result > 0) {
                // drop any stale chain still stored under the new slot
                for (record.setShortValue(result); ResultCode.MRET_SUCCESS == dbAccess.getRecord(outBuf); record.setShortValue(outBuf.getSubCode())) {
                    dbAccess.removeRecord(outBuf.getShortValue());
                    if (outBuf.getSubCode() == 0) {
                        break;
                    }
                }
            }
        }
        dbAccess.close();
        return result;
    }

    /**
     * Sets the in-memory short flag of each slot whose state equals the pending code and returns
     * how many were marked, or 0 when there is no slot table. Only shortFlags changes; nothing is
     * written to the database, and slotLock is held for the whole scan.
     */
    public int processPending() {
        int count = 0;
        synchronized (slotLock) {
            if (slotStates != null) {
                int limit = slotStates.length;
                for (int i = 0; i < limit; i++) {
                    if (ResultCode.MRET_PENDING.getCode() == slotStates[i]) {
                        markShortEntry((short) i);
                        count++;
                    }
                }
                return count;
            }
            return count;
        }
    }

    /**
     * Counts slots whose state equals the pending code without changing anything. The array
     * reference is copied under slotLock but scanned outside it, so slots freed or set during the
     * scan may or may not be counted; a missing table gives 0.
     */
    public int countPending() {
        int count = 0;
        int[] tempSlots;
        synchronized (slotLock) {
            tempSlots = slotStates;
        }
        if (tempSlots != null) {
            int limit = tempSlots.length;
            for (int i = 0; i < limit; i++) {
                if (ResultCode.MRET_PENDING.getCode() == tempSlots[i]) {
                    count++;
                }
            }
            return count;
        }
        return count;
    }

    /**
     * Adds the length of the short store file, when it exists as a regular file, to
     * getStoredSize(); a missing file adds 0.
     */
    public long getTotalSize() {
        long size = 0;
        File home = new File(getFilePath());
        if (home.exists() && home.isFile()) {
            size = home.length();
        }
        size += getStoredSize();
        return size;
    }

    /**
     * Frees every slot and clears all caches, then re-runs initialize and deletes the files of the
     * backup and page stores and their indexes. With no store file there is nothing to reset and
     * success is returned. The returned code reflects only opening and deleting the short store and
     * initialize; the four secondary stores do not affect it.
     */
    public ResultCode reset() {
        ResultCode rc = ResultCode.MRET_SUCCESS;
        File storage = new File(getFilePath());
        // Without a short store file nothing is opened or cleared and success is returned.
        if (storage.exists()) {
            TaskDatabase dbAccess = createShortAccess();
            TaskDatabase backupAccess = null;
            TaskDatabase pageAccess = null;
            TaskIdStore pageIdAccess = null;
            TaskIdStore backupIdAccess = null;
            try {
                // A failed open is returned as it stands and leaves every cache and the slot table
                // untouched.
                rc = dbAccess.open();
                if (ResultCode.MRET_SUCCESS == rc) {
                    // Deleting precedes any change to in-memory state, so a failed open or delete
                    // leaves slots and caches as they were.
                    rc = dbAccess.deleteFile();
                    if (ResultCode.MRET_SUCCESS == rc) {
                        // All slot states become freeSlot and cursor and lastSlot return to 0, but
                        // only when a slot table exists; a null table stays null.
                        synchronized (slotLock) {
                            if (slotStates != null) {
                                for (int i = 0; i < slotStates.length; i++) {
                                    slotStates[i] = freeSlot;
                                }
                                cursor = 0;
                                lastSlot = 0;
                            }
                        }
                        shortEntries.clear();
                        shortFlags.clear();
                        // initialize runs after the short file is gone and the short caches are
                        // cleared; its code becomes the result, and the long caches and the four
                        // secondary stores are only cleared when it succeeds.
                        rc = initialize();
                        if (ResultCode.MRET_SUCCESS == rc) {
                            longFlags.clear();
                            longEntries.clear();

                            // Each secondary store or index is deleted only when its factory
                            // returns an object and its open succeeds; delete results are not
                            // checked.
                            backupIdAccess = openBackupIndex();
                            if (backupIdAccess != null) {
                                if (ResultCode.MRET_SUCCESS == backupIdAccess.open()) {
                                    backupIdAccess.deleteFile();
                                }
                            }
                            backupAccess = openBackupStore();
                            if (backupAccess != null) {
                                if (ResultCode.MRET_SUCCESS == backupAccess.open()) {
                                    backupAccess.deleteFile();
                                }
                            }
                            pageIdAccess = openPageIndex();
                            if (pageIdAccess != null) {
                                if (ResultCode.MRET_SUCCESS == pageIdAccess.open()) {
                                    pageIdAccess.deleteFile();
                                }
                            }
                            pageAccess = openPageStore();
                            if (pageAccess != null && ResultCode.MRET_SUCCESS == pageAccess.open()) {
                                pageAccess.deleteFile();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbAccess.close();
                if (backupAccess != null) {
                    backupAccess.close();
                }
                if (pageAccess != null) {
                    pageAccess.close();
                }
                if (backupIdAccess != null) {
                    backupIdAccess.close();
                }
                if (pageIdAccess != null) {
                    pageIdAccess.close();
                }
            }
            return rc;
        }
        rc = ResultCode.MRET_SUCCESS;
        return rc;
    }

    /**
     * Passes ignoreCache as false, so the update may stay in longEntries only; timeStamp becomes
     * the start time and lastEventTime the end time.
     */
    public ResultCode updateLongStats(int id, int pageNum, long timeStamp, long lastEventTime, boolean ready, long totalBytes) {
        return storeLongStats(id, pageNum, timeStamp, lastEventTime, ready, false, totalBytes);
    }

    /**
     * Caches the page stats in longEntries and writes them through writeTimes only when forced or
     * when the last update is old enough; pageNum of 0 or below returns MRET_ERR_INVALID_PARM. A
     * cache hit supplies the previous lastOffset, which starts the interval check.
     */
    public ResultCode storeLongStats(int fileId, int pageNum, long startTime, long endTime, boolean ready, boolean ignoreCache, long size) {
        ResultCode rc = ResultCode.MRET_ERR;
        SubtaskDatabase dbAccess = null;
        long oldTimeStamp = 0L;
        if (pageNum > 0) {
            try {
                // cache key: sub id in the high word, page number in the low word
                TransferStats entry = (TransferStats) this.longEntries.get((((long) fileId) << 32) | ((long) pageNum));
                // A new entry is put in longEntries below, where its lastOffset is still 0.
                if (entry == null) {
                    entry = new TransferStats();
                } else {
                    oldTimeStamp = entry.lastOffset;
                }
                synchronized (entry) {
                    if (0 == entry.lastOffset) {
                        this.longEntries.put((((long) fileId) << 32) | ((long) pageNum), entry);
                    }
                    entry.startTime = startTime;
                    entry.endTime = endTime;
                    entry.totalSize = size;
                    entry.lastOffset = System.currentTimeMillis();

                    // unless forced, the update stays in memory when deferred or within 120 s of the last one
                    if (!ignoreCache && (ready || entry.lastOffset - oldTimeStamp < 120000)) {
                        return ResultCode.MRET_SUCCESS;
                    }
                }
                // Opened only when the write really goes to disk; the finally block closes it on
                // every path.
                dbAccess = createLongAccess(fileId);
                rc = dbAccess.open();
                if (ResultCode.MRET_SUCCESS == rc) {
                    rc = dbAccess.writeTimes(pageNum, startTime, endTime, size);
                }
                return rc;
            } finally {
                if (dbAccess != null) {
                    dbAccess.closeDatabase();
                }
            }
        }
        rc = ResultCode.MRET_ERR_INVALID_PARM;
        return rc;
    }

    /**
     * Writes code's numeric value, cast to short, into the page row through writeCode without
     * touching any cache. A pageId of 0 or below or a null code gives MRET_ERR_INVALID_PARM; a
     * failed open returns the open code.
     */
    public ResultCode setLongResult(int subId, int pageId, ResultCode code) {
        ResultCode rc = ResultCode.MRET_ERR;
        SubtaskDatabase dbAccess = null;
        if (pageId > 0 && code != null) {
            try {
                dbAccess = createLongAccess(subId);
                rc = dbAccess.open();
                if (ResultCode.MRET_SUCCESS == rc) {
                    return dbAccess.writeCode(pageId, (short) code.getCode());
                }
            } finally {
                if (dbAccess != null) {
                    dbAccess.closeDatabase();
                }
            }
        } else {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        }
        return rc;
    }

    /**
     * Reads the status of one page straight from the long store; no cache is consulted.
     * errorCount, when given, receives whatever readStatus left in the one-element holder, 0 if it
     * wrote nothing, and is set even when readStatus did not succeed.
     */
    public ResultCode readLongStatus(int id, int pageNum, IntHolder errorCount) {
        ResultCode rc;
        SubtaskDatabase dbAccess = null;
        if (pageNum <= 0) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            try {
                dbAccess = createLongAccess(id);
                rc = dbAccess.open();
                if (ResultCode.MRET_SUCCESS != rc) {
                    return rc;
                }
                int[] resultHolder = new int[1];
                rc = dbAccess.readStatus(pageNum, resultHolder, null);
                if (errorCount != null) {
                    errorCount.count = resultHolder[0];
                }
            } finally {
                if (dbAccess != null) {
                    dbAccess.closeDatabase();
                }
            }
        }
        return rc;
    }

    /**
     * Fills entry from the cached copy when longEntries has one, otherwise from the stored page
     * row through readTimes. Since storeLongStats can keep updates in memory, the cached copy may
     * be newer than the disk.
     */
    public ResultCode getLongStats(int id, int pageNum, TransferStats entry) {
        ResultCode rc = ResultCode.MRET_ERR;
        SubtaskDatabase dbAccess = null;
        if (pageNum <= 0 || entry == null) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            try {
                TransferStats working = (TransferStats) this.longEntries.get((((long) id) << 32) | ((long) pageNum));
                if (working != null) {
                    // The copy runs under the cached entry's lock, the same lock storeLongStats
                    // updates it under, so all four fields come from one update.
                    synchronized (working) {
                        entry.startTime = working.startTime;
                        entry.endTime = working.endTime;
                        entry.totalSize = working.totalSize;
                        entry.lastOffset = working.lastOffset;
                    }
                    return ResultCode.MRET_SUCCESS;
                }
                dbAccess = createLongAccess(id);
                rc = dbAccess.open();
                if (ResultCode.MRET_SUCCESS != rc) {
                    return rc;
                }
                rc = dbAccess.readTimes(pageNum, entry);
            } finally {
                if (dbAccess != null) {
                    dbAccess.closeDatabase();
                }
            }
        }
        return rc;
    }

    /**
     * Reads page pageNum of id into info, with cached stats and the cached flag overriding the
     * stored values. info is only filled when the page row was read successfully; otherwise it is
     * left as it was and the read code is returned.
     */
    public ResultCode loadInfo(int id, int pageNum, MessageInfo info) {
        ResultCode rc = ResultCode.MRET_ERR;
        SubtaskDatabase dbAccess = null;
        if (pageNum <= 0 || info == null) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            try {
                dbAccess = createLongAccess(id);
                rc = dbAccess.open();
                if (ResultCode.MRET_SUCCESS != rc) {
                    return rc;
                }
                SubtaskRecord pageRecord = new SubtaskRecord();
                pageRecord.setId(pageNum);
                rc = dbAccess.readRecord(pageRecord);
                if (ResultCode.MRET_SUCCESS == rc) {
                    // Cached start time, end time and size replace the stored ones, so loadInfo
                    // sees updates that storeLongStats has not yet written.
                    TransferStats entry = (TransferStats) this.longEntries.get((((long) id) << 32) | ((long) pageNum));
                    if (entry != null) {
                        pageRecord.setStartTime(entry.startTime);
                        pageRecord.setEndTime(entry.endTime);
                        pageRecord.setSize(entry.totalSize);
                    }
                    Boolean flag = (Boolean) this.longFlags.get((((long) id) << 32) | ((long) pageNum));
                    if (flag != null) {
                        pageRecord.setFlag(flag.booleanValue());
                    }

                    if (info != null) {
                        // Each field pairs with the opposite assignment in saveInfo (for example
                        // secondPacked with start time and totalBytes with end time), so a page
                        // saved there and loaded here gets the same values back.
                        info.setPageCount(pageNum);
                        info.setReady(pageRecord.isFlag());
                        info.setPath(pageRecord.getData());
                        info.setSecondPacked(pageRecord.getStartTime());
                        info.setTotalBytes(pageRecord.getEndTime());
                        info.setSentBytes(pageRecord.getSize());
                        info.setStatus(ResultCode.fromCode(pageRecord.getCode()));
                        info.setActive(pageRecord.isReady());
                        info.setFirstPacked(pageRecord.getCreateTime());
                        info.setCode(pageRecord.getRetries());
                        info.setName(pageRecord.getName());
                        info.setLabel(pageRecord.getTag());
                        info.setText(pageRecord.getNote());
                    }
                }
            } finally {
                if (dbAccess != null) {
                    dbAccess.closeDatabase();
                }
            }
        }
        return rc;
    }

    /**
     * Always sets the cached flag first and writes it through writeFlag only when persist is true.
     * Without persist the result stays MRET_SUCCESS; pageNum of 0 or below gives
     * MRET_ERR_INVALID_PARM and leaves the cache alone.
     */
    public ResultCode setLongFlag(int id, int pageNum, boolean flag, boolean persist) {
        ResultCode rc = ResultCode.MRET_SUCCESS;
        SubtaskDatabase dbAccess = null;
        if (pageNum <= 0) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            try {
                if (flag) {
                    this.longFlags.put((((long) id) << 32) | ((long) pageNum), Boolean.valueOf(true));
                } else {
                    this.longFlags.put((((long) id) << 32) | ((long) pageNum), Boolean.valueOf(false));
                }
                if (persist) {
                    dbAccess = createLongAccess(id);
                    rc = dbAccess.open();
                    if (ResultCode.MRET_SUCCESS == rc) {
                        rc = dbAccess.writeFlag(pageNum, flag);
                    }
                }
            } finally {
                if (dbAccess != null) {
                    dbAccess.closeDatabase();
                }
            }
        }
        return rc;
    }

    /**
     * Appends fileNum to the chain of id lists stored under startId in dbAccess and records the
     * pair in idStore, so a pair already present in idStore returns success at once. The head row
     * never holds ids itself. Example: the first call for head 5 with fileNum 9 allocates row N,
     * links 5 to N and stores "9," with serial 1; a second call with 11 finds tail N and makes it
     * "9,11," with serial 2. A zero or negative id, or a null store, gives MRET_ERR_INVALID_PARM.
     */
    protected ResultCode storeInfo(TaskDatabase dbAccess, TaskIdStore idStore, Object lock, short startId, int fileNum) {
        ResultCode rc = ResultCode.MRET_ERR;
        if (startId > 0 && fileNum > 0 && dbAccess != null && idStore != null) {
            TaskRecord record = new TaskRecord();
            record.setShortValue(startId);
            try {
                rc = idStore.open();
                if (ResultCode.MRET_SUCCESS == rc) {
                    // already indexed
                    if (ResultCode.MRET_SUCCESS == idStore.queryKey(startId, fileNum)) {
                        return ResultCode.MRET_SUCCESS;
                    }

                    rc = dbAccess.open();
                    if (ResultCode.MRET_SUCCESS != rc) {
                        return rc;
                    }
                    rc = dbAccess.getRecord(record);

                    if (ResultCode.MRET_SUCCESS != rc) {
                        // A missing head row is created with sub code 0, so the chain starts
                        // empty.
                        if (ResultCode.MRET_ERR_NO_EXIST == rc) {
                            record.setSubCode((short) 0);
                            rc = dbAccess.insertRecord(record);
                        }

                        if (ResultCode.MRET_SUCCESS != rc) {
                            return rc;
                        }
                    }

                    // walk to the last record of the chain
                    while (true) {
                        // A sub code of 0 marks the tail, and a link to a row that cannot be read
                        // also ends the walk.
                        if (record.getSubCode() == (short) 0) {
                            break;
                        }

                        record.setShortValue(record.getSubCode());
                        if (ResultCode.MRET_SUCCESS != dbAccess.getRecord(record)) {
                            record.setSubCode((short) 0);
                            break;
                        }
                    }

                    // append to the tail record while it has room, else chain a new record
                    if (record.getShortValue() != startId && record.getPayload().length() <= 3042) {
                        // The serial is raised once per id appended; a new chain row starts at 1
                        // with one id, so it matches the count of ids in the payload.
                        record.setSerialShort((short) (record.getSerialAsShort() + 1));
                        record.setPayload(record.getPayload() + fileNum + ",");
                        rc = dbAccess.putRecord(record);
                        if (ResultCode.MRET_SUCCESS == rc) {
                            idStore.storeEntry(startId, fileNum, (byte) 0);
                        }
                        return rc;
                    }

                    // New chain records take ids from the short-store allocator, as in saveInfo,
                    // so no chain record takes the id of another slot's head in this store.
                    short newId = allocateSlot();
                    if (newId == (short) 0) {
                        return ResultCode.MRET_ERR_FAIL;
                    }

                    // The predecessor is linked to the new id before the new row exists, so the
                    // rollback below has to clear that link when the insert fails.
                    record.setSubCode(newId);
                    rc = dbAccess.putRecord(record);
                    if (ResultCode.MRET_SUCCESS != rc) {
                        return rc;
                    }

                    short sourceId = record.getShortValue();
                    record.setShortValue(record.getSubCode());
                    // flagA true marks the row as a chain row, which loadRecord turns into a
                    // segment; head rows written by saveRecord keep flagA false.
                    record.setFlagA(true);
                    record.setSubCode((short) 0);
                    record.setSmall((short) ResultCode.MRET_SUCCESS.getCode());
                    record.setFlagC(false);
                    record.setCode(0);
                    record.setSerial((long) 1);
                    record.setStamp((long) 0);
                    record.setTimestamp((long) 0);
                    record.setCount(0);
                    record.setIndex(0);
                    record.setOffset((long) 0);
                    record.setPayload("" + fileNum + ",");
                    rc = dbAccess.insertRecord(record);
                    if (ResultCode.MRET_SUCCESS != rc) {
                        // unlink the new record from its predecessor again
                        record.setShortValue(sourceId);
                        if (ResultCode.MRET_SUCCESS == dbAccess.getRecord(record)) {
                            record.setSubCode((short) 0);
                            rc = dbAccess.putRecord(record);
                        }
                        return rc;
                    }

                    if (ResultCode.MRET_SUCCESS == rc) {
                        idStore.storeEntry(startId, fileNum, (byte) 0);
                    }
                    return rc;
                }
            } finally {
                if (dbAccess != null) {
                    dbAccess.close();
                }
                if (idStore != null) {
                    idStore.close();
                }
            }
        } else {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        }
        return rc;
    }

    /**
     * Writes the head row of record.getFileId() in the short store and updates the caches and the
     * slot table; synchronized on this store, so saves go one at a time. A null record or an id of
     * 0 or below gives MRET_ERR_INVALID_PARM, and a failed open returns the open code.
     */
    public synchronized ResultCode saveRecord(WaitSendInfo record) {
        ResultCode rc;
        short limit = getSlotLimit();
        if (record == null || record.getFileId() <= 0) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            // A result other than pending drops the cached stats and flag, so a later loadRecord
            // shows exactly what is written here; a pending task instead caches its paused state
            // as the flag.
            if (ResultCode.MRET_PENDING != record.lastResult) {
                this.shortEntries.remove(Short.valueOf(record.getFileId()));
                this.shortFlags.remove(Short.valueOf(record.getFileId()));
            } else if (record.isPaused()) {
                this.shortFlags.put(Short.valueOf(record.getFileId()), Boolean.valueOf(true));
            } else {
                this.shortFlags.put(Short.valueOf(record.getFileId()), Boolean.valueOf(false));
            }

            // Only a pending task can still have a cached entry at this point; it is refreshed
            // from the record so loadRecord's overlay does not bring back older values.
            TransferStats entry = (TransferStats) this.shortEntries.get(Short.valueOf(record.getFileId()));
            if (entry != null) {
                synchronized (entry) {
                    entry.startTime = record.getOffset();
                    entry.endTime = record.getTimestamp();
                    entry.totalSize = record.getLastSendTime();
                    entry.errorCount = record.getBatchSize();
                    entry.count = record.getPageNumber();
                    entry.lastOffset = NetUtil.currentMillis();
                }
            }

            TaskDatabase dbAccess = createShortAccess();
            rc = dbAccess.open();
            if (ResultCode.MRET_SUCCESS == rc) {
                TaskRecord tmp = new TaskRecord();
                tmp.setShortValue(record.getFileId());
                try {
                    rc = dbAccess.getRecord(tmp);
                    if (ResultCode.MRET_SUCCESS != rc) {
                        // Any read failure other than a missing row ends the save; the finally
                        // block still closes the store.
                        if (ResultCode.MRET_ERR_NO_EXIST != rc) {
                            return rc;
                        }
                        // A new head starts with no chain (sub code 0), a count of 0 and flagA
                        // false.
                        tmp.setSubCode((short) 0);
                        tmp.setCode(0);
                        tmp.setFlagA(false);
                    }
                    // Each assignment pairs with the opposite one in loadRecord, for example send
                    // count with code and file size with serial, so a saved record loads back
                    // unchanged.
                    tmp.setCode(record.getSendCount());
                    tmp.setFlagB(record.isActive());
                    tmp.setFlagC(record.isPaused());
                    tmp.setSmall((short) record.getLastResult().getCode());
                    tmp.setSerial(record.getFileSize());
                    tmp.setTotal(record.getSentBytes());

                    tmp.setStamp(record.getOffset());
                    tmp.setTimestamp(record.getTimestamp());
                    tmp.setCount(record.getPageNumber());
                    tmp.setIndex(record.getBatchSize());
                    tmp.setOffset(record.getLastSendTime());
                    tmp.setPayload(record.getFileName());
                    tmp.setLabel(record.getFilePath());
                    tmp.setNote(record.getUrl());
                    tmp.setTitle(record.getHash());
                    tmp.setDescription(record.getToken());
                    tmp.setSize(record.getPriority());
                    tmp.setHint(record.getRemark());

                    tmp.setDetail(record.getDescription());

                    short fileId = tmp.getShortValue();
                    if (ResultCode.MRET_ERR_NO_EXIST == rc) {
                        rc = dbAccess.insertRecord(tmp);
                        if (ResultCode.MRET_SUCCESS == rc) {
                            synchronized (this.slotLock) {
                                // Only a new row moves cursor, and only once cursor is 0 or more
                                // and the id differs from lastSlot. Example with limit 4096:
                                // cursor 4095 becomes 4096 % 4096 = 0.
                                if (this.cursor >= 0) {
                                    if (this.lastSlot != fileId) {
                                        this.cursor++;
                                        this.cursor %= limit;
                                    }
                                }
                                if (!(this.slotStates == null || fileId <= 0 || fileId >= this.slotStates.length)) {
                                    // The slot table takes the row's small field, which holds the
                                    // last result code set above.
                                    this.slotStates[fileId] = tmp.getSmall();
                                }
                            }
                        }
                    } else {
                        rc = dbAccess.putRecord(tmp);
                        if (ResultCode.MRET_SUCCESS == rc) {
                            synchronized (this.slotLock) {
                                if (!(this.slotStates == null || fileId <= 0 || fileId >= this.slotStates.length)) {
                                    this.slotStates[fileId] = tmp.getSmall();
                                }
                            }
                        }
                    }
                } finally {
                    dbAccess.close();
                }
                return rc;
            }
        }
        return rc;
    }

    /**
     * Deletes a task in the short store with its pages, its chain rows, its page and backup index
     * entries and the rows behind its primary and secondary states, then frees the slot in the
     * slot table. A pending task is refused with MRET_ERR_PENDING, and a failed load returns the
     * load code. The result is that of removing the head row; cleanup failures in the later steps
     * do not change it.
     */
    public ResultCode deleteRecord(short slot) {
        ResultCode rc;
        short max = getSlotLimit();
        if (slot <= 0) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            WaitSendInfo file = newRecord();
            // loadRecord also collects the chain rows into file.pageState, which the removal loop
            // below walks.
            rc = loadRecord(slot, file);
            if (ResultCode.MRET_SUCCESS == rc) {
                if (ResultCode.MRET_PENDING == file.getLastResult()) {
                    rc = ResultCode.MRET_ERR_PENDING;
                } else {
                    TaskDatabase dbAccess = createShortAccess();
                    SubtaskDatabase pageAccess = null;
                    TaskIdStore primaryIdAccess = null;
                    TaskIdStore backupIdAccess = null;
                    try {
                        rc = dbAccess.open();
                        if (ResultCode.MRET_SUCCESS != rc) {
                            return rc;
                        }
                        // A task without pages skips all page and index cleanup and only removes
                        // its head row further down.
                        if (file.getTotalCount() > 0) {
                            pageAccess = createLongAccess(slot);
                            rc = pageAccess.open();
                            if (ResultCode.MRET_SUCCESS != rc) {
                                return rc;
                            }
                            MessageInfo pageRecord = newInfo();
                            file.loadPages(0);
                            try {
                                // the first page is deleted last
                                if (file.fetchPage(pageRecord, true)) {
                                    int pageId = pageRecord.getPageCount();
                                    // Every page fetched after the first is deleted as it comes;
                                    // the id saved from the first fetch is deleted after the loop.
                                    while (file.fetchPage(pageRecord, true)) {
                                        pageAccess.deleteRecord(pageRecord.getPageCount());
                                    }
                                    pageAccess.deleteRecord(pageId);
                                }
                            } finally {
                                file.releasePages();
                            }
                            // Each chain row found by loadRecord is removed; a failure is printed
                            // and the loop goes on with the next row.
                            for (ShortPair pair : (ArrayList<ShortPair>) file.pageState.items) {
                                try {
                                    dbAccess.removeRecord(pair.first);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            rc = dbAccess.removeRecord(slot);
                            if (ResultCode.MRET_SUCCESS == rc) {
                                synchronized (slotLock) {
                                    if (!(this.slotStates == null || slot <= 0 || slot >= this.slotStates.length)) {
                                        // cursor drops by one only when the slot held a real state
                                        // rather than a marker and cursor is above 0. Example:
                                        // cursor 1 and a slot holding result code 0 leave cursor
                                        // at 0.
                                        if (freeSlot != this.slotStates[slot] && reservedSlot != this.slotStates[slot] && this.cursor > 0) {
                                            this.cursor--;
                                            this.cursor %= max;
                                        }
                                        this.slotStates[slot] = freeSlot;
                                    }
                                }
                            }
                            try {
                                // Index entries for every (slot, page) pair that fetchPageCounted
                                // returns are removed; the rows listed in primaryState.items and
                                // the row under slot are removed even when the index did not open.
                                if (ResultCode.MRET_SUCCESS == file.openPrimary(0)) {
                                    primaryIdAccess = openPageIndex();
                                    if (ResultCode.MRET_SUCCESS == primaryIdAccess.open()) {
                                        while (file.fetchPageCounted(pageRecord, true, false, false, null)) {
                                            primaryIdAccess.removeEntry(slot, pageRecord.getPageCount());
                                        }
                                    }
                                    if (!(file.primaryState == null || file.primaryState.channel == null)) {
                                        if (file.primaryState.items != null) {
                                            for (ShortPair pair2 : (ArrayList<ShortPair>) file.primaryState.items) {
                                                try {
                                                    file.primaryState.channel.removeRecord(pair2.first);
                                                } catch (Exception e2) {
                                                    e2.printStackTrace();
                                                }
                                            }
                                        }
                                        file.primaryState.channel.removeRecord(slot);
                                    }
                                }
                            } finally {
                                file.releasePrimary();
                            }
                            try {
                                // Repeats the primary cleanup for the backup index and the rows
                                // behind secondaryState.
                                if (ResultCode.MRET_SUCCESS == file.openSecondary(0)) {
                                    backupIdAccess = openBackupIndex();
                                    if (ResultCode.MRET_SUCCESS == backupIdAccess.open()) {
                                        while (file.fetchSecondary(pageRecord, true, false, false, null)) {
                                            backupIdAccess.removeEntry(slot, pageRecord.getPageCount());
                                        }
                                    }
                                    if (!(file.secondaryState == null || file.secondaryState.channel == null)) {
                                        if (file.secondaryState.items != null) {
                                            for (ShortPair pair22 : (ArrayList<ShortPair>) file.secondaryState.items) {
                                                try {
                                                    file.secondaryState.channel.removeRecord(pair22.first);
                                                } catch (Exception e22) {
                                                    e22.printStackTrace();
                                                }
                                            }
                                        }
                                        file.secondaryState.channel.removeRecord(slot);
                                    }
                                }
                            } finally {
                                file.releaseSecondary();
                            }
                            return rc;
                        }
                        rc = dbAccess.removeRecord(slot);
                        if (ResultCode.MRET_SUCCESS == rc) {
                            synchronized (slotLock) {
                                if (!(this.slotStates == null || slot <= 0 || slot >= this.slotStates.length)) {
                                    if (freeSlot != this.slotStates[slot] && reservedSlot != this.slotStates[slot] && this.cursor > 0) {
                                        this.cursor--;
                                        this.cursor %= max;
                                    }
                                    this.slotStates[slot] = freeSlot;
                                }
                            }
                        }
                        return rc;
                    } catch (Exception e3) {
                        e3.printStackTrace();
                        return ResultCode.MRET_ERR_FAIL;
                    } finally {
                        if (dbAccess != null) {
                            dbAccess.close();
                        }
                        if (pageAccess != null) {
                            pageAccess.closeDatabase();
                        }
                        if (primaryIdAccess != null) {
                            primaryIdAccess.close();
                        }
                        if (backupIdAccess != null) {
                            backupIdAccess.close();
                        }
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Passes ignoreCache as false, so the update may stay in shortEntries only.
     */
    public ResultCode updateShortStats(short slot, long startTime, long endTime, int pageCount, int errorCount, boolean ready, long size) {
        return storeShortStats(slot, startTime, endTime, pageCount, errorCount, ready, false, size);
    }

    /**
     * Caches the slot's stats in shortEntries and writes them through saveTask only when forced or
     * when the last update was 30 s or more before; a slot of 0 or below returns
     * MRET_ERR_INVALID_PARM. Example: updates at 0 s and 10 s on a new entry write at 0 s and keep
     * the second in memory; one at 45 s writes again. ready set to true always keeps the update in
     * memory unless ignoreCache is set.
     */
    public ResultCode storeShortStats(short slot, long startTime, long endTime, int pageCount, int errorCount, boolean ready, boolean ignoreCache, long size) {
        TaskDatabase dbAccess = null;
        ResultCode rc = ResultCode.MRET_ERR;
        long oldTimeStamp = 0L;
        if (slot > 0) {
            try {
                TransferStats entry = (TransferStats) this.shortEntries.get(Short.valueOf(slot));
                if (entry == null) {
                    entry = new TransferStats();
                } else {
                    oldTimeStamp = entry.lastOffset;
                }
                synchronized (entry) {
                    // A new entry enters shortEntries here, where its lastOffset is still 0.
                    if (0 == entry.lastOffset) {
                        this.shortEntries.put(Short.valueOf(slot), entry);
                    }
                    entry.startTime = startTime;
                    entry.endTime = endTime;
                    entry.count = pageCount;
                    entry.errorCount = errorCount;
                    entry.totalSize = size;
                    entry.lastOffset = System.currentTimeMillis();
                    // unless forced, the update stays in memory when deferred or within 30 s of the last one
                    if (!ignoreCache && (ready || entry.lastOffset - oldTimeStamp < 30000)) {
                        return ResultCode.MRET_SUCCESS;
                    }
                }
                dbAccess = createShortAccess();
                rc = dbAccess.open();
                if (ResultCode.MRET_SUCCESS == rc) {
                    rc = dbAccess.saveTask(slot, startTime, endTime, pageCount, errorCount, size);
                }
                return rc;
            } finally {
                if (dbAccess != null) {
                    dbAccess.close();
                }
            }
        }
        rc = ResultCode.MRET_ERR_INVALID_PARM;
        return rc;
    }

    /**
     * Writes code's numeric value through setPriority and, on success and for a slot inside the
     * table, copies it into slotStates, as saveRecord does with the row's small field. A slot of 0
     * or below or a null code gives MRET_ERR_INVALID_PARM.
     */
    public ResultCode setShortResult(short slot, ResultCode code) {
        ResultCode rc = ResultCode.MRET_ERR;
        TaskDatabase dbAccess = null;
        if (slot <= 0 || code == null) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            try {
                dbAccess = createShortAccess();
                rc = dbAccess.open();
                if (ResultCode.MRET_SUCCESS != rc) {
                    return rc;
                }
                rc = dbAccess.setPriority(slot, (short) code.getCode());
                synchronized (this.slotLock) {
                    if (!(ResultCode.MRET_SUCCESS != rc || this.slotStates == null || slot <= 0 || slot >= this.slotStates.length)) {
                        this.slotStates[slot] = code.getCode();
                    }
                }
            } finally {
                if (dbAccess != null) {
                    dbAccess.close();
                }
            }
        }
        return rc;
    }

    /**
     * Fills entry from the cached copy when shortEntries has one, under that entry's lock,
     * otherwise from the stored row through loadTask. Since storeShortStats can keep updates in
     * memory, the cached copy may be newer than the disk.
     */
    public ResultCode getShortStats(short id, TransferStats entry) {
        ResultCode rc = ResultCode.MRET_ERR;
        TaskDatabase dbAccess = null;
        if (id <= 0 || entry == null) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            try {
                TransferStats working = (TransferStats) this.shortEntries.get(Short.valueOf(id));
                if (working != null) {
                    synchronized (working) {
                        entry.startTime = working.startTime;
                        entry.endTime = working.endTime;
                        entry.count = working.count;
                        entry.errorCount = working.errorCount;
                        entry.totalSize = working.totalSize;
                        entry.lastOffset = working.lastOffset;
                    }
                    return ResultCode.MRET_SUCCESS;
                }
                dbAccess = createShortAccess();
                rc = dbAccess.open();
                if (ResultCode.MRET_SUCCESS != rc) {
                    return rc;
                }
                rc = dbAccess.loadTask(id, entry);
            } finally {
                if (dbAccess != null) {
                    dbAccess.close();
                }
            }
        }
        return rc;
    }

    /**
     * Saves page info under slot, allocating a page number first when info has none, and appends a
     * new page's number to the slot's chain in the short store. Saves for slots that share a
     * lockPool stripe run one at a time. Once the save succeeds, a canceled page is also recorded
     * in the backup store and index, and any other non-null status except success or pending in
     * the page store and index. The head row must already exist, or its read code is returned.
     */
    public ResultCode saveInfo(short slot, MessageInfo info, boolean commit) {
        ResultCode rc = ResultCode.MRET_ERR;
        if (slot <= 0 || info == null) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            synchronized (lockPool[slot % lockPool.length]) {
                if (info.getPageCount() == 0) {
                    // allocateLongIndex returns 0 on failure, which ends the save with
                    // MRET_ERR_FAIL before anything is written.
                    info.setPageCount(allocateLongIndex(slot));
                    if (info.getPageCount() == 0) {
                        return ResultCode.MRET_ERR_FAIL;
                    }
                }

                // A page that is no longer pending loses its cached stats and flag, so loadInfo
                // shows exactly the values written here.
                if (ResultCode.MRET_PENDING != info.status) {
                    this.longEntries.remove(Long.valueOf((((long) slot) << 32) | ((long) info.getPageCount())));
                    this.longFlags.remove(Long.valueOf((((long) slot) << 32) | ((long) info.getPageCount())));
                }

                TaskDatabase dbAccess = createShortAccess();
                TaskRecord record = new TaskRecord();
                SubtaskDatabase pageAccess = null;
                record.setShortValue(slot);

                try {
                    rc = dbAccess.open();
                    if (ResultCode.MRET_SUCCESS != rc) {
                        return rc;
                    }

                    rc = dbAccess.getRecord(record);
                    if (ResultCode.MRET_SUCCESS != rc) {
                        return rc;
                    }

                    pageAccess = createLongAccess(slot);
                    SubtaskRecord page = new SubtaskRecord();
                    page.setId(info.getPageCount());
                    page.setCode((short) info.getStatus().getCode());
                    page.setReady(info.isActive());
                    page.setFlag(info.isReady());
                    page.setCreateTime(info.getFirstPacked());
                    page.setStartTime(info.getSecondPacked());
                    page.setEndTime(info.getTotalBytes());
                    page.setSize(info.getSentBytes());
                    page.setData(info.getPath());
                    page.setRetries(info.getCode());
                    page.setName(info.getName());
                    page.setTag(info.getLabel());
                    page.setNote(info.getText());
                    rc = pageAccess.open();
                    if (ResultCode.MRET_SUCCESS != rc) {
                        return rc;
                    }

                    // An existing page is updated in place and keeps its chain entry; only a
                    // missing page is inserted and chained.
                    rc = pageAccess.updateRecord(page);
                    if (ResultCode.MRET_ERR_NO_EXIST == rc) {
                        rc = pageAccess.insertRecord(page);
                        if (ResultCode.MRET_SUCCESS == rc) {
                            if (commit) {
                                // A committed insert raises the head row's code by one; the result
                                // of this write is not checked.
                                record.setCode(record.getCode() + 1);
                                dbAccess.putRecord(record);
                            }
                            // walk to the last record of the chain
                            while (true) {
                                if (record.getSubCode() == (short) 0) {
                                    break;
                                }

                                record.setShortValue(record.getSubCode());
                                if (ResultCode.MRET_SUCCESS != dbAccess.getRecord(record)) {
                                    record.setSubCode((short) 0);
                                    break;
                                }
                            }

                            // append to the tail record while it has room, else chain a new record
                            if (record.getShortValue() != slot && record.getPayload().length() <= 3042) {
                                record.setSerialShort((short) (record.getSerialAsShort() + 1));
                                record.setPayload(record.getPayload() + page.getId() + ",");
                                rc = dbAccess.putRecord(record);
                                // If the tail cannot be written, the inserted page row is deleted
                                // again so no page stays outside the chain.
                                if (ResultCode.MRET_SUCCESS != rc) {
                                    pageAccess.deleteRecord(page.getId());
                                }
                            } else {
                                // Chain records here come from the short-store allocator, as in
                                // storeInfo.
                                short newSlot = allocateSlot();
                                if (newSlot == (short) 0) {
                                    // Without a new chain row the page cannot be listed, so its
                                    // row is removed before failing.
                                    pageAccess.deleteRecord(page.getId());
                                    return ResultCode.MRET_ERR_FAIL;
                                }
                                record.setSubCode(newSlot);
                                rc = dbAccess.putRecord(record);
                                if (ResultCode.MRET_SUCCESS != rc) {
                                    pageAccess.deleteRecord(page.getId());
                                    return rc;
                                }
                                short sourceSlot = record.getShortValue();
                                record.setShortValue(record.getSubCode());
                                record.setFlagA(true);
                                record.setSubCode((short) 0);
                                record.setSmall((short) ResultCode.MRET_SUCCESS.getCode());
                                record.setFlagC(false);
                                record.setCode(0);
                                record.setSerial((long) 1);
                                record.setStamp((long) 0);
                                record.setTimestamp((long) 0);
                                record.setCount(0);
                                record.setIndex(0);
                                record.setOffset((long) 0);
                                record.setPayload("" + page.getId() + ",");
                                rc = dbAccess.insertRecord(record);
                                if (ResultCode.MRET_SUCCESS != rc) {
                                    pageAccess.deleteRecord(page.getId());
                                    // unlink the new record from its predecessor again
                                    record.setShortValue(sourceSlot);
                                    if (ResultCode.MRET_SUCCESS == dbAccess.getRecord(record)) {
                                        record.setSubCode((short) 0);
                                        dbAccess.putRecord(record);
                                    }
                                    return rc;
                                }
                            }
                        }
                    } else if (commit && ResultCode.MRET_SUCCESS == rc) {
                        record.setCode(record.getCode() + 1);
                        rc = dbAccess.putRecord(record);
                    }
                    if (ResultCode.MRET_SUCCESS == rc) {
                        if (ResultCode.MRET_ERR_CANCELED == info.status) {
                            // The result of storeInfo does not change the code returned for the
                            // save.
                            storeInfo(openBackupStore(), openBackupIndex(), cancelLock, slot, info.getPageCount());
                        } else if (!(info.status == null || ResultCode.MRET_SUCCESS == info.status || ResultCode.MRET_PENDING == info.status)) {
                            storeInfo(openPageStore(), openPageIndex(), pendingLock, slot, info.getPageCount());
                        }
                    }
                    return rc;
                } finally {
                    if (dbAccess != null) {
                        dbAccess.close();
                    }
                    if (pageAccess != null) {
                        pageAccess.closeDatabase();
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Reads the head row of slot into record, with cached stats and the cached flag winning over
     * stored values, then follows the sub-code links. Each row with flagA set is added to
     * record.pageState as a segment of (row id, serial). The result is the code of the last read,
     * so a chain link that cannot be read fails the call after record has already been filled. A
     * slot of 0 or below or a null record gives MRET_ERR_INVALID_PARM.
     */
    public ResultCode loadRecord(short slot, WaitSendInfo record) {
        ResultCode rc = ResultCode.MRET_ERR;
        TaskDatabase dbAccess = null;
        if (slot > 0 && record != null) {
            try {
                dbAccess = createShortAccess();
                rc = dbAccess.open();
                if (ResultCode.MRET_SUCCESS == rc) {
                    TaskRecord tmp = new TaskRecord();
                    tmp.setShortValue(slot);
                    while (true) {
                        rc = dbAccess.getRecord(tmp);
                        if (ResultCode.MRET_SUCCESS != rc) {
                            break;
                        }
                        // Only the head row carries the slot's own id; chain rows add segments but
                        // do not touch the record's fields.
                        if (slot == tmp.getShortValue()) {
                            TransferStats entry = (TransferStats) this.shortEntries.get(Short.valueOf(slot));
                            if (entry != null) {
                                // The cached stats replace offset, timestamp, page number, batch
                                // size and last send time, mirroring how saveRecord fills the
                                // cache.
                                tmp.setStamp(entry.startTime);
                                tmp.setTimestamp(entry.endTime);
                                tmp.setCount(entry.count);
                                tmp.setIndex(entry.errorCount);
                                tmp.setOffset(entry.totalSize);
                            }
                            Boolean flag = (Boolean) this.shortFlags.get(Short.valueOf(slot));
                            if (flag != null) {
                                tmp.setFlagC(flag.booleanValue());
                            }
                            if (record != null) {
                                record.setFileId(slot);
                                record.setPaused(tmp.isFlagC());
                                record.setActive(tmp.isFlagB());
                                record.setFileName(tmp.getPayload());
                                record.setFilePath(tmp.getLabel());
                                record.setUrl(tmp.getNote());
                                record.setHash(tmp.getTitle());
                                record.setToken(tmp.getDescription());
                                record.setOffset(tmp.getStamp());
                                record.setTimestamp(tmp.getTimestamp());
                                record.setPageNumber(tmp.getCount());
                                record.setBatchSize(tmp.getIndex());
                                record.setLastSendTime(tmp.getOffset());
                                record.setResultCode(tmp.getSmall());
                                record.setSendCount(tmp.getCode());
                                record.setFileSize(tmp.getSerial());
                                record.setSentBytes(tmp.getTotal());
                                record.setPriority(tmp.getSize());
                                record.setRemark(tmp.getHint());
                                record.setDescription(tmp.getDetail());
                                // Segments are cleared when the head is read, so a reused
                                // WaitSendInfo does not keep segments of an earlier load.
                                record.clearSegments(record.pageState);
                            }
                        }
                        // flagA rows are the chain rows written by storeInfo and saveInfo, and
                        // their serial is the number of ids they hold.
                        if (tmp.isFlagA() && record != null) {
                            record.addSegment(record.pageState, tmp.getShortValue(), tmp.getSerialAsShort());
                        }
                        if (tmp.getSubCode() == (short) 0) {
                            break;
                        }
                        tmp.setShortValue(tmp.getSubCode());
                    }
                }
                return rc;
            } finally {
                if (dbAccess != null) {
                    dbAccess.close();
                }
            }
        }
        rc = ResultCode.MRET_ERR_INVALID_PARM;
        return rc;
    }

    /**
     * Opens the short store and passes the switch to its setEnabled; an id of 0 or below gives
     * MRET_ERR_INVALID_PARM, and a failed open returns the open code.
     */
    public ResultCode setEnabled(short id, boolean enable) {
        ResultCode result;
        TaskDatabase dbAccess = null;
        if (id <= 0) {
            result = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            try {
                dbAccess = createShortAccess();
                result = dbAccess.open();
                if (ResultCode.MRET_SUCCESS == result) {
                    return dbAccess.setEnabled(id, enable);
                }
            } finally {
                if (dbAccess != null) {
                    dbAccess.close();
                }
            }
        }
        return result;
    }

    /**
     * Always updates the cached flag and writes it through setFlag only when persist is true;
     * without persist the result stays MRET_SUCCESS.
     */
    public ResultCode setShortFlag(short fileId, boolean flag, boolean persist) {
        TaskDatabase dbAccess = null;
        ResultCode result = ResultCode.MRET_SUCCESS;
        if (fileId <= 0) {
            result = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            try {
                if (flag) {
                    this.shortFlags.put(Short.valueOf(fileId), Boolean.valueOf(true));
                } else {
                    this.shortFlags.put(Short.valueOf(fileId), Boolean.valueOf(false));
                }

                if (persist) {
                    dbAccess = createShortAccess();
                    result = dbAccess.open();
                    if (ResultCode.MRET_SUCCESS == result) {
                        result = dbAccess.setFlag(fileId, flag);
                    }
                }
            } finally {
                if (dbAccess != null) {
                    dbAccess.close();
                }
            }
        }
        return result;
    }

    /**
     * Allocates an id from row 0 of dbAccess under the given lock, normally the larger of seedSlot
     * and the stored serial, and clears any chain under that id; 0 means the counter could not be
     * written. A seed at or above the limit forces id 1. Example with limit 4096 and stored serial
     * 10: seed 3 gives 10 and stores 11, seed 20 gives 20 and stores 21, seed 5000 gives 1 and
     * stores 2. dbAccess is opened here but not closed.
     */
    public short allocateIndex(TaskDatabase dbAccess, Object lock, short seedSlot) {
        boolean specify;
        short slotLimit = getSlotLimit();
        short result = (short) 0;
        TaskRecord record = new TaskRecord();
        record.setShortValue((short) 0);
        dbAccess.open();

        // a seed past the limit wraps around to slot 1
        if (seedSlot > (short) 0 && slotLimit <= seedSlot) {
            specify = true;
            seedSlot = (short) 1;
        } else {
            specify = false;
        }

        synchronized (lock) {
            ResultCode rc = dbAccess.getRecord(record);

            if (ResultCode.MRET_ERR_NO_EXIST == rc) {
                // With no row 0 yet, a seed of 1 or less starts the counter at 1.
                if (1 >= seedSlot && !specify) {
                    seedSlot = (short) 1;
                }
                record.setSerial((long) (seedSlot + 1));
                record.setStamp((long) 1);
                record.setTimestamp((long) 0);
                record.setCount(0);
                record.setIndex(0);
                if (ResultCode.MRET_SUCCESS == dbAccess.insertRecord(record)) {
                    result = seedSlot;
                }
            } else if (ResultCode.MRET_SUCCESS == rc) {
                // The stored serial is masked to 15 bits, as in allocateSlot, so it stays a
                // non-negative short.
                short hint = (short) ((int) (record.getSerial() & 32767));
                if (hint >= seedSlot && !specify) {
                    seedSlot = hint;
                }
                // The next serial wraps to 1 once id + 1 reaches the limit; the stamp counts
                // allocations up to the limit.
                if (slotLimit <= (short) (seedSlot + 1)) {
                    record.setSerial(1L);
                } else {
                    record.setSerial((long) (seedSlot + 1));
                }
                if (record.getStamp() < slotLimit) {
                    record.setStamp(record.getStamp() + 1L);
                }
                if (ResultCode.MRET_SUCCESS == dbAccess.putRecord(record)) {
                    result = seedSlot;
                }
            }

            if (result > (short) 0) {
                // drop any stale chain still stored under the new index
                record.setShortValue(result);
                // Each pass removes the row under the current key and follows its sub code,
                // stopping at a sub code of 0 or at a row that cannot be read.
                while (ResultCode.MRET_SUCCESS == dbAccess.getRecord(record)) {
                    dbAccess.removeRecord(record.getShortValue());
                    if (record.getSubCode() == (short) 0) {
                        break;
                    }
                    record.setShortValue(record.getSubCode());
                }
            }
        }

        return result;
    }

    /**
     * A daemon thread does not keep the JVM alive after other threads end; wait is passed on to
     * SyncThread as it is.
     */
    protected void startWorker(boolean wait) {
        Thread thread = new SyncThread(this, wait);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Frees a slot in the in-memory table only; no database row changes. A pending slot gives
     * MRET_ERR_PENDING, a missing table or a slot outside it gives MRET_ERR_NO_EXIST, and cursor
     * drops by one only when the slot held a real state and cursor is above 0.
     */
    public ResultCode releaseSlot(short slot) {
        ResultCode rc;
        short max = getSlotLimit();
        if (slot <= 0) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            synchronized (this.slotLock) {
                if (this.slotStates != null && slot > 0 && slot < this.slotStates.length) {
                    if (ResultCode.MRET_PENDING.getCode() == this.slotStates[slot]) {
                        rc = ResultCode.MRET_ERR_PENDING;
                    } else {
                        if (StoreBase.freeSlot != this.slotStates[slot] && StoreBase.reservedSlot != this.slotStates[slot] && this.cursor > 0) {
                            this.cursor--;
                            this.cursor %= max;
                        }
                        this.slotStates[slot] = StoreBase.freeSlot;
                        rc = ResultCode.MRET_SUCCESS;
                    }
                } else {
                    rc = ResultCode.MRET_ERR_NO_EXIST;
                }
            }
        }
        return rc;
    }

    /**
     * Adds or removes id in the pinned set; ids of 0 or below are ignored.
     */
    public void setPinned(short id, boolean add) {
        if (id > 0) {
            if (add) {
                this.pinnedKeys.add(Short.valueOf(id));
            } else {
                this.pinnedKeys.remove(Short.valueOf(id));
            }
        }
    }

    public abstract boolean isOpen();

    /**
     * Marks a slot free without deleting its rows: freeSlot is written through setPriority, then
     * the slot table is updated as in releaseSlot. Pending tasks are refused with
     * MRET_ERR_PENDING, and an exception is printed and reported as MRET_ERR_FAIL.
     */
    public ResultCode clearSlot(short slot) {
        ResultCode rc;
        short limit = getSlotLimit();
        if (slot <= 0) {
            rc = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            WaitSendInfo file = newRecord();
            rc = loadRecord(slot, file);
            if (ResultCode.MRET_SUCCESS == rc) {
                if (ResultCode.MRET_PENDING == file.getLastResult()) {
                    rc = ResultCode.MRET_ERR_PENDING;
                } else {
                    TaskDatabase dbAccess = createShortAccess();
                    try {
                        rc = dbAccess.open();
                        if (ResultCode.MRET_SUCCESS == rc) {
                            rc = dbAccess.setPriority(slot, (short) StoreBase.freeSlot);
                            if (ResultCode.MRET_SUCCESS == rc) {
                                synchronized (slotLock) {
                                    if (!(this.slotStates == null || slot <= 0 || slot >= this.slotStates.length)) {
                                        if (StoreBase.freeSlot != this.slotStates[slot] && StoreBase.reservedSlot != this.slotStates[slot] && this.cursor > 0) {
                                            this.cursor--;
                                            this.cursor %= limit;
                                        }
                                        this.slotStates[slot] = StoreBase.freeSlot;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        rc = ResultCode.MRET_ERR_FAIL;
                    } finally {
                        if (dbAccess != null) {
                            dbAccess.close();
                        }
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Returns a cursor loaded with zeroBased and true, or null when loading does not succeed, so
     * callers must check for null.
     */
    public SlotCursor openCursor(boolean zeroBased) {
        SlotCursor cur = new SlotCursor(this);
        if (ResultCode.MRET_SUCCESS != cur.load(zeroBased, true)) {
            cur = null;
        }
        return cur;
    }

    /**
     * Sets the cached page flag to true without writing it to disk.
     */
    public ResultCode markLongEntry(int fileId, int pageNum) {
        return setLongFlag(fileId, pageNum, true, false);
    }

    /**
     * Sets the cached slot flag to true without writing it to disk; processPending uses this for
     * pending slots.
     */
    public ResultCode markShortEntry(short slot) {
        return setShortFlag(slot, true, false);
    }

    /**
     * Prefers the cached page flag and falls back to readFlag on the stored page; a page id of 0
     * or below or a failed open gives false.
     */
    public boolean isLongFlagSet(int subId, int pageId) {
        SubtaskDatabase dbAccess = null;
        if (pageId <= 0) {
            return false;
        }
        try {
            Boolean flag = (Boolean) this.longFlags.get((((long) subId) << 32) | ((long) pageId));
            if (flag != null) {
                return flag.booleanValue();
            }
            dbAccess = createLongAccess(subId);
            if (ResultCode.MRET_SUCCESS != dbAccess.open()) {
                return false;
            }
            return dbAccess.readFlag(pageId);
        } finally {
            if (dbAccess != null) {
                dbAccess.closeDatabase();
            }
        }
    }

    /**
     * Prefers the cached slot flag and falls back to isFlagged on the stored row; a slot of 0 or
     * below or a failed open gives false.
     */
    public boolean isShortFlagSet(short slot) {
        TaskDatabase dbAccess = null;
        if (slot <= 0) {
            return false;
        }
        try {
            Boolean flag = (Boolean) this.shortFlags.get(Short.valueOf(slot));
            if (flag != null) {
                return flag.booleanValue();
            }
            dbAccess = createShortAccess();
            if (ResultCode.MRET_SUCCESS != dbAccess.open()) {
                return false;
            }
            return dbAccess.isFlagged(slot);
        } finally {
            if (dbAccess != null) {
                dbAccess.close();
            }
        }
    }

    public boolean isPinned(short id) {
        return id > (short) 0 && this.pinnedKeys.contains(Short.valueOf(id));
    }

    /**
     * Takes the path from a fresh TaskDatabase rather than from createShortAccess, so overriding
     * that factory does not change the file that reset and getTotalSize check.
     */
    protected String getFilePath() {
        TaskDatabase tmp = new TaskDatabase();
        return tmp.getDbPath();
    }

    /**
     * The default returns a new SubtaskDatabase without using subId; subclasses can override this
     * to choose a store per id.
     */
    protected SubtaskDatabase createLongAccess(int subId) {
        return new SubtaskDatabase();
    }

    protected TaskDatabase createShortAccess() {
        return new TaskDatabase();
    }

    /**
     * Returns the next page number for subId from the create time of page row 0, and deletes any
     * page row already under that number; 0 means the counter could not be read or written. A
     * missing row 0 is created holding 2 and page 1 is returned. Numbers use 24 bits: 16777215 is
     * returned with 1 stored next, since 16777216 is not below the limit.
     */
    public int allocateLongIndex(int subId) {
        int page = 0;
        SubtaskDatabase pageAccess = createLongAccess(subId);
        SubtaskRecord pageInfo = new SubtaskRecord();
        pageInfo.setId(0);
        pageAccess.open();
        // Shares dbLock with allocateSlot, so slot and page counters of this store are never
        // advanced at the same time.
        synchronized (this.dbLock) {
            ResultCode rc = pageAccess.readRecord(pageInfo);
            if (ResultCode.MRET_ERR_NO_EXIST == rc) {
                pageInfo.setCreateTime(2L);
                if (ResultCode.MRET_SUCCESS == pageAccess.insertRecord(pageInfo)) {
                    page = 1;
                }
            } else if (ResultCode.MRET_SUCCESS == rc) {
                int next = (int) (pageInfo.getCreateTime() & 16777215);
                if (16777216 <= next + 1) {
                    pageInfo.setCreateTime(1L);
                } else {
                    pageInfo.setCreateTime((long) (next + 1));
                }
                if (ResultCode.MRET_SUCCESS == pageAccess.updateRecord(pageInfo)) {
                    page = next;
                }
            }
            if (page > 0) {
                pageAccess.deleteRecord(page);
            }
        }
        pageAccess.closeDatabase();
        return page;
    }

    protected abstract TaskDatabase openPageStore();

    protected abstract TaskDatabase openBackupStore();

    protected abstract TaskIdStore openPageIndex();

    /**
     * Default upper bound for slot ids from allocateSlot and allocateIndex and the modulus for
     * cursor; ids wrap back to 1 when they reach it.
     */
    protected short getSlotLimit() {
        return (short) 4096;
    }

    protected abstract TaskIdStore openBackupIndex();

    /**
     * Size of the long store as reported by the database that createLongAccess returns for id 0.
     */
    protected long getStoredSize() {
        return createLongAccess(0).getDbSize();
    }

    public abstract ResultCode initialize();

    /**
     * Creates a WaitSendInfo bound to this store, as loadRecord, deleteRecord and clearSlot
     * expect.
     */
    public WaitSendInfo newRecord() {
        return new WaitSendInfo(this);
    }

    public MessageInfo newInfo() {
        return new MessageInfo(this);
    }

    /**
     * Reads cursor under slotLock so the value matches the one the last slot-table update left.
     */
    public int getCursor() {
        int i;
        synchronized (this.slotLock) {
            i = this.cursor;
        }
        return i;
    }
}
