/*
 * Stores one check-type byte for each pair of main and sub task ids in a record file named
 * TaskIDChkInfoDB.db. The constructor only creates the file if it is missing. open() gets a
 * RecordStore handle from the shared FileStore, and every lookup, insert, delete and file removal
 * goes through that handle. Each key is 24 bytes: each id is written as decimal UTF-8 text in its
 * own 12-byte half, padded with zeros.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.cache.FileStore;
import app.cache.PageReader;
import app.cache.RecordStore;
import java.io.File;

/**
 * Keeps one check-type byte per pair of main and sub task ids. open() must succeed before
 * queryKey, storeEntry or deleteFile do any work; until then they return an error code.
 */
public class TaskIdStore {
    /**
     * Null until open() succeeds and again after close(); each entry method checks it before using
     * the store.
     */
    private RecordStore database = null;
    private PageReader statement = null;
    protected File dir = null;

    /**
     * Does not open the store, so open() is still required before any entry call.
     */
    public TaskIdStore(File dataDir) {
        this.dir = dataDir;

        FileStore fileStore = FileStore.getInstance();

        String thePath = this.getDbPath();

        if (thePath != null && thePath.length() > 0) {
            if (ResultCode.MRET_ERR_NO_EXIST == fileStore.checkFile(thePath)) {

                // The 24 and the 1 match the key length and the value length that storeEntry
                // writes.
                fileStore.createFile(thePath, 24, 1, 4096);

            }
        }

    }


    /**
     * Builds the same key as storeEntry but passes a null value buffer with length 0, so the
     * caller gets back only the store's result code.
     */
    public ResultCode queryKey(int mainTaskId, int subTaskId) {

        ResultCode mret = ResultCode.MRET_ERR_INVALID_STATE;

        if (this.database == null) {
            return mret;
        }

        mret = ResultCode.MRET_ERR_INVALID_PARM;

        // Id 0 is refused, but only after the state check, so a closed store reports INVALID_STATE
        // even for id 0.
        if (mainTaskId == 0) {
            return mret;
        }


        // key: main task id (12 bytes) followed by sub task id (12 bytes)
        byte[] key = new byte[24];
        byte[] valueBuf = null;
        byte[] buf;
        try {
            buf = String.valueOf(mainTaskId).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(mainTaskId).getBytes();
        }

        int realLen = buf.length;
        int j = 0;


        // An int's decimal text is at most 11 bytes, so nothing is cut and each half ends with a
        // zero. For example, main 305 and sub 7 give '3','0','5', nine zeros, '7', eleven zeros.
        realLen = Math.min(realLen, 12);
        System.arraycopy(buf, 0, key, j, realLen);

        //ensure trailing zeros.
        for (int i = realLen; i < 12; i++) {

            key[i + j] = 0;
        }

        try {
            buf = String.valueOf(subTaskId).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(subTaskId).getBytes();
        }

        realLen = buf.length;
        j = 12;
        realLen = Math.min(realLen, key.length - 12);
        System.arraycopy(buf, 0, key, j, realLen);

        //ensure trailing zeros.
        for (int i = realLen; i < key.length - 12; i++) {

            key[i + j] = 0;
        }

        mret = database.read(key, 0, valueBuf, 0, 0);

        return mret;

    }

    /**
     * Stores chkType as the single value byte under the 24-byte key and returns the insert result
     * unchanged.
     */
    public ResultCode storeEntry(int mainTaskId, int subTaskId, byte chkType) {

        byte[] key = new byte[24];
        byte[] value = new byte[1];
        byte[] buf;

        ResultCode mret = ResultCode.MRET_ERR_INVALID_STATE;

        if (this.database == null) {
            return mret;
        }

        mret = ResultCode.MRET_ERR_INVALID_PARM;

        if (mainTaskId == 0) {
            return mret;
        }

        int j = 0;
        try {
            buf = String.valueOf(mainTaskId).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(mainTaskId).getBytes();
        }

        int realLen = buf.length;

        realLen = Math.min(realLen, 12);
        System.arraycopy(buf, 0, key, j, realLen);

        //ensure trailing zeros.
        for (int i = realLen; i < 12; i++) {

            key[i + j] = 0;
        }

        try {
            buf = String.valueOf(subTaskId).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(subTaskId).getBytes();
        }

        realLen = buf.length;
        j = 12;
        realLen = Math.min(realLen, key.length - 12);
        System.arraycopy(buf, 0, key, j, realLen);

        //ensure trailing zeros.
        for (int i = realLen; i < key.length - 12; i++) {

            key[i + j] = 0;
        }

        value[0] = chkType;

        return database.insertRecord(key, 0, value, 0, 1);

    }

    /**
     * Returns the bare file name when no directory was given; otherwise it returns the absolute
     * path of that name inside dir.
     */
    protected String getDbPath() {

        String thePath = "TaskIDChkInfoDB.db";

        if (this.dir != null) {
            File fileDB = new File(this.dir, thePath);
            thePath = fileDB.getAbsolutePath();
            return thePath;
        } else {
            return thePath;
        }
    }

    /**
     * 打开数据库
     */
    public ResultCode open() {

        String thePath = this.getDbPath();

        FileStore fileStore = FileStore.getInstance();

        ResultCode mret = ResultCode.MRET_SUCCESS;

        if (thePath != null && thePath.length() > 0) {

            // Releases any handle already held, so reopening does not drop the previous
            // RecordStore without releasing it.
            if (this.database != null) {
                this.close();
            }

            this.database = fileStore.openEntry(thePath);

            if (this.database == null) {
                mret = ResultCode.MRET_ERR_FAIL;
            } else {
                mret = ResultCode.MRET_SUCCESS;
            }


        } else {
            mret = ResultCode.MRET_ERR_FAIL;
        }
        return mret;
    }

    /**
     * Checks the id before the open state, the reverse of queryKey and storeEntry. For a
     * non-negative main id, TaskKey gives the same 24-byte layout.
     */
    public ResultCode removeEntry(int mainTaskId, int subTaskId) {

        TaskKey taskKey = new TaskKey();

        if (mainTaskId == 0) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        if (this.database == null) {
            return ResultCode.MRET_ERR_INVALID_STATE;
        }

        taskKey.setFirstPart(mainTaskId);
        taskKey.setSecondPart(subTaskId);

        return database.delete(taskKey.key);

    }

    /**
     * Clearing database makes a second close do nothing and makes the entry methods return
     * INVALID_STATE.
     */
    public void close() {

        this.closeStatement();

        if (this.database != null) {
            this.database.release();
            this.database = null;
        }
    }

    public void closeStatement() {

        if (this.statement != null) {
            this.statement.close();
            this.statement = null;

        }

    }

    /**
     * Returns FAIL without doing anything unless a handle is open.
     */
    public ResultCode deleteFile() {

        ResultCode mret = ResultCode.MRET_ERR_FAIL;

        if (this.database != null) {
            mret = this.database.deleteFile();
        }

        return mret;
    }


}
