/*
 * Wraps a RecordStore file named fileInfoDB.db. Its records are keyed by a 1024-byte name and hold
 * a 32-byte value. The constructor creates the file when checkFile reports it missing. open
 * obtains a handle that the read, insert, update and remove methods use, and close releases it.
 * Before open or after close, those methods return MRET_ERR_INVALID_PARM.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.cache.FileStore;
import app.cache.PageReader;
import app.cache.RecordStore;
import java.io.File;

public class KeyValueDb {
    private RecordStore db = null;
    private PageReader statement = null;
    protected File dir = null;

    public KeyValueDb() {
        this(null);
    }

    public KeyValueDb(File file) {
        this.dir = file;
        FileStore storage = FileStore.getInstance();
        String dbPath = getDbPath();
        // Creates the file with parameters 1024, 32 and 256 only when checkFile reports
        // MRET_ERR_NO_EXIST; other results leave the file as it is.
        if (dbPath != null && dbPath.length() > 0 && ResultCode.MRET_ERR_NO_EXIST == storage.checkFile(dbPath)) {
            storage.createFile(dbPath, 1024, 32, 256);
        }
    }

    public ResultCode readRecord(KeyBuffer keyBuffer) {
        return (this.db == null || keyBuffer == null) ? ResultCode.MRET_ERR_INVALID_PARM : this.db.read(keyBuffer.nameBytes, 0, keyBuffer.keyBytes, 0, keyBuffer.keyBytes.length);
    }

    protected String getDbPath() {
        // With no directory the bare file name is used, which java.io.File resolves against the
        // working directory.
        return this.dir != null ? new File(this.dir, "fileInfoDB.db").getAbsolutePath() : "fileInfoDB.db";
    }

    public ResultCode open() {
        String dbPath = getDbPath();
        FileStore storage = FileStore.getInstance();
        if (dbPath == null || dbPath.length() <= 0) {
            return ResultCode.MRET_ERR_FAIL;
        }
        // Opening again first releases the current handle so it is not left held.
        if (this.db != null) {
            close();
        }
        this.db = storage.openEntry(dbPath);
        return this.db == null ? ResultCode.MRET_ERR_FAIL : ResultCode.MRET_SUCCESS;
    }

    public ResultCode removeKey(String str) {
        byte[] bArr;
        // Builds the same 1024-byte zero-padded, UTF-8 key that KeyBuffer.setName produces, so a
        // record saved through a KeyBuffer can be removed by its string name.
        byte[] bArr2 = new byte[1024];
        if (this.db == null || str == null) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        try {
            bArr = str.getBytes("UTF-8");
        } catch (Exception e) {
            bArr = str.getBytes();
        }
        int min = Math.min(bArr.length, bArr2.length);
        System.arraycopy(bArr, 0, bArr2, 0, min);
        for (int i = min; i < bArr2.length; i++) {
            bArr2[i] = 0;
        }
        return this.db.delete(bArr2);
    }

    public ResultCode updateRecord(KeyBuffer keyBuffer) {
        return (this.db == null || keyBuffer == null) ? ResultCode.MRET_ERR_INVALID_PARM : this.db.updateValue(keyBuffer.nameBytes, 0, keyBuffer.keyBytes, 0, keyBuffer.keyBytes.length);
    }

    public ResultCode insertRecord(KeyBuffer keyBuffer) {
        return (this.db == null || keyBuffer == null) ? ResultCode.MRET_ERR_INVALID_PARM : this.db.insertRecord(keyBuffer.nameBytes, 0, keyBuffer.keyBytes, 0, keyBuffer.keyBytes.length);
    }

    public void close() {
        // The statement is closed before the record store is released.
        closeStatement();
        if (this.db != null) {
            this.db.release();
            this.db = null;
        }
    }

    public void closeStatement() {
        if (this.statement != null) {
            this.statement.close();
            this.statement = null;
        }
    }
}
