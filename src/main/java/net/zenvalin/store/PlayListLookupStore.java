/*
 * Wraps the record file that maps a path-and-type key of 1536 bytes to a 12-byte id, matching
 * PlayListLookupRecord's arrays. The constructor creates the file when FileStore reports it
 * missing. Callers then open, run readRecord, insert, update or removeByKey, and close. Each
 * operation checks that the store is open and otherwise returns MRET_ERR_INVALID_PARM.
 */
package net.zenvalin.store;

import static app.archive.ResultCode.MRET_ERR_FAIL;
import static app.archive.ResultCode.MRET_ERR_INVALID_PARM;
import static app.archive.ResultCode.MRET_ERR_NO_EXIST;
import static app.archive.ResultCode.MRET_SUCCESS;

import app.archive.ResultCode;
import app.cache.FileStore;
import app.cache.PageReader;
import app.cache.RecordStore;
import java.io.File;

public class PlayListLookupStore {

    private RecordStore store;
    private PageReader cursor;
    protected File directory;

    public PlayListLookupStore() {

        this(null);

    }

    /**
     * A null directory places the file under its bare name; the key and value sizes given to
     * createFile match the record's arrays.
     */
    public PlayListLookupStore(File dataDirectory) {

        this.store = null;
        this.cursor = null;
        this.directory = dataDirectory;

        FileStore fstore = FileStore.getInstance();
        String dbPath = getDbPath();
        if (dbPath != null && dbPath.length() > 0) {
            if (MRET_ERR_NO_EXIST == fstore.checkFile(dbPath)) {
                fstore.createFile(dbPath, 1536, 12, 256);
            }
        }

    }

    /**
     * The key is built exactly as setKey builds it for insert. Like the other calls, it returns
     * MRET_ERR_INVALID_PARM when the store is not open.
     */
    public ResultCode removeByKey(String path, String type) {

        ResultCode opRet = MRET_ERR_INVALID_PARM;
        PlayListLookupRecord record = new PlayListLookupRecord();
        record.setKey(path, type);
        if (this.store != null) opRet = store.delete(record.keyBytes);
        return(opRet);

    }

    /**
     * Fills the record's 12 id bytes from the entry whose key matches the record's key bytes, so
     * setKey must be called first.
     */
    public ResultCode readRecord(PlayListLookupRecord info) {
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.store != null) {
            if (info != null) {
                opRet = store.read(info.keyBytes, 0, info.idBytes, 0, info.idBytes.length);
            }
        }
        return(opRet);

    }

    protected String getDbPath() {
        String dbName = "mediaPlayListLookupDB.db";
        if (this.directory != null) {
            File dbFile = new File(this.directory, dbName);
            return(dbFile.getAbsolutePath());
        }

        return(dbName);
    }

    /**
     * Releases any handle already held before reopening. MRET_ERR_FAIL means the path was empty or
     * FileStore gave no handle.
     */
    public ResultCode open() {
        ResultCode opRet = MRET_SUCCESS;
        FileStore stg = FileStore.getInstance();
        String dbPath = getDbPath();
        if (dbPath != null && dbPath.length() > 0) {
            if (this.store != null) close();
            this.store = stg.openEntry(dbPath);
            if (this.store == null) opRet = MRET_ERR_FAIL;
        } else {
            opRet = MRET_ERR_FAIL;
        }
        return(opRet);
    }

    /**
     * Passes a copy of the key to updateValue, while insert passes the record's own array; the key
     * contents are the same either way.
     */
    public ResultCode update(PlayListLookupRecord info) {
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.store != null) {
            if (info != null) {
                byte[] idBytes = new byte[info.keyBytes.length];
                System.arraycopy(info.keyBytes, 0, idBytes, 0, idBytes.length);
                opRet = store.updateValue(idBytes, 0, info.idBytes, 0, info.idBytes.length);
            }
        }
        return(opRet);
    }

    public ResultCode insert(PlayListLookupRecord info) {
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.store != null) {
            if (info != null) {
                opRet = store.insertRecord(info.keyBytes, 0, info.idBytes, 0, info.idBytes.length);
            }
        }
        return(opRet);
    }


    /**
     * Closes any cursor first, then releases the handle and clears it, so a second call does
     * nothing.
     */
    public void close() {
        closeCursor();
        if (this.store != null) {
            this.store.release();
            this.store = null;
        }
    }

    public void closeCursor() {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
    }

}
