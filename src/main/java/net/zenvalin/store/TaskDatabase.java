/*
 * Wraps a file-backed key-value store in which each task is keyed by the decimal text of a short
 * code, zero-padded to 12 bytes, and reads or writes fixed slices of that key's value. The
 * constructor only creates the backing file when it is missing. open must succeed before any
 * record call, because each of these checks the database field and returns an error code, or false
 * in isFlagged, while it is null. Whole records move through putRecord, insertRecord and
 * getRecord, while the other methods touch single slices: a status byte at 12, an enabled byte at
 * 25, a 6-byte priority at 26, 69 bytes of transfer statistics at 52 and a flag byte at 121. close
 * releases the store and the cursor, after which calls fail until open is called again.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.cache.FileStore;
import app.cache.PageReader;
import app.cache.RecordStore;
import java.io.File;

public class TaskDatabase {
    /**
     * Store handle; null until open succeeds and again after close or a failed open.
     */
    private RecordStore database = null;
    private PageReader cursor = null;
    /**
     * Directory holding taskDB.db; when null, the path stays relative to the working directory.
     */
    protected File dbDir = null;

    public TaskDatabase() {
    }

    public TaskDatabase(File dbDir) {
        this.dbDir = dbDir;
        FileStore fileStore = FileStore.getInstance();

        String dbPath = this.getDbPath();
        if (dbPath != null && dbPath.length() > 0) {
            // Creation happens only when checkFile reports MRET_ERR_NO_EXIST; any other result
            // leaves the file alone, and the store is not opened here.
            if (ResultCode.MRET_ERR_NO_EXIST == fileStore.checkFile(dbPath)) {
                // 12-byte keys, 4249-byte values
                fileStore.createFile(dbPath, 12, 4249, 4096);
            }
        }
    }

    public ResultCode putRecord(TaskRecord buffer) {
        if (null == this.database || null == buffer) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        // The key is copied into a fresh array before the update, whereas insertRecord and
        // getRecord pass buffer.shortBytes directly.
        byte[] shortBytes = new byte[buffer.shortBytes.length];
        System.arraycopy(buffer.shortBytes, 0, shortBytes, 0, shortBytes.length);
        // Writes the whole record buffer starting at position 0 of the stored value.
        return this.database.updateValue(shortBytes, 0, buffer.buffer, 0, buffer.buffer.length);
    }

    public ResultCode insertRecord(TaskRecord buffer) {
        if (null == this.database || null == buffer) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        return this.database.insertRecord(buffer.shortBytes, 0, buffer.buffer, 0, buffer.buffer.length);
    }

    public ResultCode getRecord(TaskRecord buffer) {
        if (null == this.database || null == buffer) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        // Fills buffer.buffer in place from position 0; the caller must set shortBytes to the
        // wanted key first, since it is the lookup key.
        return this.database.read(buffer.shortBytes, 0, buffer.buffer, 0, buffer.buffer.length);
    }

    public ResultCode setPriority(short code, short priority) {
        ResultCode ret;
        byte[] keys = new byte[12];
        byte[] priStr = new byte[6];

        if (this.database != null) {
            byte[] bytes = null;
            try {
                bytes = String.valueOf(code).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(code).getBytes();
            }
            // The key is built as in RecordBuffer.setCode, so code 7 becomes "7" and eleven zero
            // bytes; negative codes are not rejected here and give keys such as "-7".
            int copyLen = Math.min(bytes.length, keys.length);
            System.arraycopy(bytes, 0, keys, 0, copyLen);
            for (int i = copyLen; i < keys.length; i++) {
                keys[i] = 0;
            }

            bytes = null;
            try {
                bytes = String.valueOf(priority).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(priority).getBytes();
            }
            // A short prints as at most six characters ("-32768"), so the priority always fits
            // priStr without truncation.
            copyLen = Math.min(bytes.length, priStr.length);
            System.arraycopy(bytes, 0, priStr, 0, copyLen);
            for (int i = copyLen; i < priStr.length; i++) {
                priStr[i] = 0;
            }

            // Position 26 is byte 14 of the 20-byte window that readValue reads from 12, so
            // readValue returns this priority in paras[0].
            ret = this.database.updateValue(keys, 26, priStr, 0, 6);
        } else {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
        }

        return ret;
    }


    public ResultCode saveTask(short code, long startTime, long endTime, int count, int errorCount, long totalSize) {
        ResultCode ret;
        byte[] keys = new byte[12];
        // start(20) end(20) count(7) errorCount(7) totalSize(15)
        byte[] indexs = new byte[69];

        if (this.database != null) {
            byte[] bytes = null;
            try {
                bytes = String.valueOf(code).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(code).getBytes();
            }
            int copyLen = Math.min(bytes.length, keys.length);
            System.arraycopy(bytes, 0, keys, 0, copyLen);
            for (int i = copyLen; i < keys.length; i++) {
                keys[i] = 0;
            }

            bytes = null;
            try {
                bytes = String.valueOf(startTime).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(startTime).getBytes();
            }
            // Each number is written as decimal text into its slot and zero-filled to the slot
            // end; a long prints as at most 20 characters, so the two times are never truncated.
            copyLen = Math.min(bytes.length, 20);
            System.arraycopy(bytes, 0, indexs, 0, copyLen);
            for (int i = copyLen; i < 20; i++) {
                indexs[i] = 0;
            }

            bytes = null;
            try {
                bytes = String.valueOf(endTime).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(endTime).getBytes();
            }
            copyLen = Math.min(bytes.length, 20);
            System.arraycopy(bytes, 0, indexs, 20, copyLen);
            for (int i = 20 + copyLen; i < 40; i++) {
                indexs[i] = 0;
            }

            bytes = null;
            try {
                bytes = String.valueOf(count).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(count).getBytes();
            }
            // Counts get only 7 bytes: 12345678 is stored as "1234567", and loadTask returns
            // 1234567.
            copyLen = Math.min(bytes.length, 7);
            System.arraycopy(bytes, 0, indexs, 40, copyLen);
            for (int i = 40 + copyLen; i < 47; i++) {
                indexs[i] = 0;
            }

            bytes = null;
            try {
                bytes = String.valueOf(errorCount).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(errorCount).getBytes();
            }
            copyLen = Math.min(bytes.length, 7);
            System.arraycopy(bytes, 0, indexs, 47, copyLen);
            for (int i = 47 + copyLen; i < 54; i++) {
                indexs[i] = 0;
            }

            // For a negative totalSize its slot is not encoded, and the write covers only bytes
            // 0–53 of indexs.
            if (totalSize >= 0) {
                bytes = null;
                try {
                    bytes = String.valueOf(totalSize).getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = String.valueOf(totalSize).getBytes();
                }
                copyLen = Math.min(bytes.length, 15);
                System.arraycopy(bytes, 0, indexs, 54, copyLen);
                for (int i = 54 + copyLen; i < 69; i++) {
                    indexs[i] = 0;
                }
            }

            // A negative total size leaves the stored size untouched
            ret = this.database.updateValue(keys, 52, indexs, 0, (totalSize >= 0) ? indexs.length : 54);
        } else {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
        }
        return ret;
    }

    public ResultCode loadTask(short code, TransferStats stats) {
        ResultCode ret;
        // stats is checked before the store, so a null stats reports MRET_ERR_INVALID_PARM even
        // when closed; a closed store gives MRET_ERR_FAIL here, not the MRET_ERR_INVALID_PARM the
        // writers return.
        if (null == stats) {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
        } else {
            byte[] keys = new byte[12];
            byte[] indexs = new byte[69];
            if (null == this.database) {
                ret = ResultCode.MRET_ERR_FAIL;
            } else {
                // Negative codes are rejected here, though saveTask accepts them and stores them
                // under keys such as "-3".
                if (code < 0) {
                    ret = ResultCode.MRET_ERR_INVALID_PARM;
                } else {
                    byte[] bytes = null;
                    try {
                        bytes = String.valueOf(code).getBytes("UTF-8");
                    } catch (Exception e) {
                        bytes = String.valueOf(code).getBytes();
                    }

                    int copyLen = Math.min(bytes.length, keys.length);
                    System.arraycopy(bytes, 0, keys, 0, copyLen);
                    for (int i = copyLen; i < keys.length; i++) {
                        keys[i] = 0;
                    }
                    // Reads the 69 bytes that saveTask writes at 52; on any failure the store's
                    // code is returned and stats is left unchanged.
                    ret = this.database.read(keys, 52, indexs, 0, indexs.length);
                    if (ResultCode.MRET_SUCCESS == ret) {
                        // Each slot is decoded up to its first zero byte, and an empty or
                        // unparsable slot becomes 0; an all-zero start slot gives an empty string
                        // and startTime 0.
                        int endPos = TextUtil.indexOfZeroByte(indexs, 0, 20);
                        if (endPos < 0) {
                            endPos = 20;
                        }
                        try {
                            stats.startTime = Long.parseLong(new String(indexs, 0, endPos, "UTF-8"));
                        } catch (Exception e) {
                            stats.startTime = 0;
                        }
                        // The found index is a position in the whole indexs array, which is why
                        // the slot start 20 is subtracted to get a length.
                        endPos = TextUtil.indexOfZeroByte(indexs, 20, 20);
                        if (endPos >= 0) {
                            endPos -= 20;
                        } else {
                            endPos = 20;
                        }
                        try {
                            stats.endTime = Long.parseLong(new String(indexs, 20, endPos, "UTF-8"));
                        } catch (Exception e) {
                            stats.endTime = 0;
                        }

                        endPos = TextUtil.indexOfZeroByte(indexs, 40, 7);
                        if (endPos < 0) {
                            endPos = 7;
                        } else {
                            endPos -= 40;
                        }
                        try {
                            stats.count = Integer.parseInt(new String(indexs, 40, endPos, "UTF-8"));
                        } catch (Exception e) {
                            stats.count = 0;
                        }

                        endPos = TextUtil.indexOfZeroByte(indexs, 47, 7);
                        if (endPos >= 0) {
                            endPos = endPos - 47;
                        } else {
                            endPos = 7;
                        }
                        try {
                            stats.errorCount = Integer.parseInt(new String(indexs, 47, endPos, "UTF-8"));
                        } catch (Exception e) {
                            stats.errorCount = 0;
                        }

                        endPos = TextUtil.indexOfZeroByte(indexs, 54, 15);
                        if (endPos < 0) {
                            endPos = 15;
                        } else {
                            endPos -= 54;
                        }
                        try {
                            stats.totalSize = Long.parseLong(new String(indexs, 54, endPos, "UTF-8"));
                        } catch (Exception e) {
                            stats.totalSize = 0;
                        }
                        // lastOffset is reset to -1 on every successful load; it has no slot in
                        // the stored bytes.
                        stats.lastOffset = -1;
                        ret = ResultCode.MRET_SUCCESS;
                    }
                }
            }
        }
        return ret;
    }


    public ResultCode removeRecord(short code) {
        ResultCode ret;
        byte[] keys = new byte[12];

        if (this.database != null) {
            byte[] bytes = null;
            try {
                bytes = String.valueOf(code).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(code).getBytes();
            }
            // As in the writers, a negative code is not rejected here; it becomes the key "-n" and
            // is passed to delete.
            int copyLen = Math.min(bytes.length, keys.length);
            System.arraycopy(bytes, 0, keys, 0, copyLen);
            for (int i = copyLen; i < keys.length; i++) {
                keys[i] = 0;
            }

            ret = this.database.delete(keys);
        } else {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
        }

        return ret;
    }

    public boolean isFlagged(short code) {
        boolean flagged = false;
        byte[] keys = new byte[12];
        byte[] flagBuf = new byte[1];

        if (this.database != null) {
            if (code >= 0) {
                byte[] bytes = null;
                try {
                    bytes = String.valueOf(code).getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = String.valueOf(code).getBytes();
                }
                int copyLen = Math.min(bytes.length, keys.length);
                System.arraycopy(bytes, 0, keys, 0, copyLen);
                for (int i = copyLen; i < keys.length; i++) {
                    keys[i] = 0;
                }

                // Only the byte value 1 counts as flagged; a closed store, a negative code, a
                // failed read or any other byte gives false, so a missing record looks the same as
                // an unflagged one.
                if (this.database.read(keys, 121, flagBuf, 0, flagBuf.length) ==
                        ResultCode.MRET_SUCCESS) {
                    flagged = (1 == flagBuf[0]) ? true : false;
                }
            }
        }

        return flagged;
    }

    public ResultCode setFlag(short code, boolean flagged) {
        ResultCode ret;
        byte[] keys = new byte[12];
        byte[] flagBuf = new byte[1];

        if (this.database != null) {
            byte[] bytes = null;
            try {
                bytes = String.valueOf(code).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(code).getBytes();
            }
            int copyLen = Math.min(bytes.length, keys.length);
            System.arraycopy(bytes, 0, keys, 0, copyLen);
            for (int i = copyLen; i < keys.length; i++) {
                keys[i] = 0;
            }

            flagBuf[0] = (byte) (flagged ? 1 : 0);
            // Writes 1 or 0 at position 121, the byte right after the statistics slice, which ends
            // at 120.
            ret = this.database.updateValue(keys, 121, flagBuf, 0, 1);
        } else {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
        }

        return ret;
    }

    public ResultCode setEnabled(short code, boolean enabled) {
        ResultCode ret;
        byte[] keys = new byte[12];
        byte[] flagBuf = new byte[1];

        if (this.database != null) {
            byte[] bytes = null;
            try {
                bytes = String.valueOf(code).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(code).getBytes();
            }
            int copyLen = Math.min(bytes.length, keys.length);
            System.arraycopy(bytes, 0, keys, 0, copyLen);
            for (int i = copyLen; i < keys.length; i++) {
                keys[i] = 0;
            }

            flagBuf[0] = (byte) (enabled ? 1 : 0);
            // The enabled byte at 25 is byte 13 of the window readValue reads, but readValue does
            // not interpret it.
            ret = this.database.updateValue(keys, 25, flagBuf, 0, 1);
        } else {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
        }

        return ret;
    }

    public ResultCode hasFlag(short code, boolean needEnabled) {
        ResultCode ret;
        byte[] keys = new byte[12];
        byte[] value = null;

        if (this.database != null) {
            if (code >= 0) {
                byte[] bytes = null;
                try {
                    bytes = String.valueOf(code).getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = String.valueOf(code).getBytes();
                }
                int copyLen = Math.min(bytes.length, keys.length);
                System.arraycopy(bytes, 0, keys, 0, copyLen);
                for (int i = copyLen; i < keys.length; i++) {
                    keys[i] = 0;
                }

                // With needEnabled false, no buffer is passed and the read length is 0, so the
                // result is just the store's read code for the key; with true, the status byte at
                // 12 is also checked.
                if (needEnabled) {
                    value = new byte[1];
                }
                ret = this.database.read(keys, 12, value, 0,
                        (null != value) ? value.length : 0);
                if (ResultCode.MRET_SUCCESS == ret) {
                    if (needEnabled) {
                        // A status byte of 1 marks the record as absent
                        if (1 == value[0]) {
                            ret = ResultCode.MRET_ERR_NO_EXIST;
                        }
                    }
                }
            } else {
                ret = ResultCode.MRET_ERR_INVALID_PARM;
            }
        } else {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
        }

        return ret;
    }

    public ResultCode readValue(short code, int[] paras) {
        ResultCode ret;
        byte[] keys = new byte[12];

        if (this.database != null) {
            if (code >= 0) {
                byte[] bytes = null;
                try {
                    bytes = String.valueOf(code).getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = String.valueOf(code).getBytes();
                }
                int copyLen = Math.min(bytes.length, keys.length);
                System.arraycopy(bytes, 0, keys, 0, copyLen);
                for (int i = copyLen; i < keys.length; i++) {
                    keys[i] = 0;
                }

                // Covers positions 12 to 31: value[0] is the status byte and value[14..19] holds
                // the priority written by setPriority at 26.
                byte[] value = new byte[20];

                ret = this.database.read(keys, 12, value, 0, value.length);
                if (ResultCode.MRET_SUCCESS == ret) {
                    if (1 == value[0]) {
                        ret = ResultCode.MRET_ERR_NO_EXIST;
                    } else {
                        // A null or empty paras skips decoding, and the method still returns
                        // success.
                        if (null != paras && paras.length >= 1) {
                            int endPos = TextUtil.indexOfZeroByte(value, 14, 6);
                            if (endPos < 0) {
                                endPos = 6;
                            } else {
                                endPos -= 14;
                            }
                            try {
                                paras[0] = Integer.parseInt(new String(value, 14, endPos, "UTF-8"));
                            } catch (Exception e) {
                                // A parse failure puts MRET_ERR_FAIL's numeric code into paras[0]
                                // but still returns success, so callers must check the value as
                                // well as the result.
                                paras[0] = ResultCode.MRET_ERR_FAIL.getCode();
                            }
                            ret = ResultCode.MRET_SUCCESS;
                        } else {
                            ret = ResultCode.MRET_SUCCESS;
                        }
                    }
                }
            } else {
                ret = ResultCode.MRET_ERR_INVALID_PARM;
            }
        } else {
            ret = ResultCode.MRET_ERR_INVALID_PARM;
        }

        return ret;
    }


    protected String getDbPath() {
        return resolvePath(this.dbDir);
    }

    public String resolvePath(File dbDir) {
        // With no directory the bare file name is returned, which File resolves against the
        // working directory.
        return (dbDir != null) ? (new File(dbDir, "taskDB.db")).getAbsolutePath() :
                "taskDB.db";
    }


    public void close() {
        // The cursor is closed before the store; nulling database afterwards makes later record
        // calls return their not-open codes.
        closeCursor();
        if (this.database != null) {
            this.database.release();
            this.database = null;
        }
    }

    public void closeCursor() {
        if (this.cursor != null) {
            // Nulling the reference makes a second closeCursor do nothing.
            this.cursor.close();
            this.cursor = null;
        }
    }

    public ResultCode open() {
        ResultCode retCode;
        String userId = this.getDbPath();
        FileStore fileStore = FileStore.getInstance();
        // Fails without touching any current handle when the path is null or empty.
        if ((null == userId) || (userId.length() <= 0)) {
            retCode = ResultCode.MRET_ERR_FAIL;
        } else {
            // Reopening releases the current handle and cursor before replacing them.
            if (null != this.database) {
                this.close();
            }
            this.database = fileStore.openEntry(userId);
            // A null from openEntry leaves database null, so the object stays in the closed state.
            retCode = (null == this.database) ? ResultCode.MRET_ERR_FAIL :
                    ResultCode.MRET_SUCCESS;
        }
        return retCode;
    }

    /**
     * Returns MRET_ERR_FAIL when the store is not open; otherwise returns the result of
     * deleteFile.
     */
    public ResultCode deleteFile() {
        return (null == this.database) ? ResultCode.MRET_ERR_FAIL :
                this.database.deleteFile();
    }

}
