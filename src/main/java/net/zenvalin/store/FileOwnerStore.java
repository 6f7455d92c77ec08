/*
 * Wraps one record file of owner entries, keyed by a 1024-byte name with a 64-byte value. The
 * constructor creates the file with those sizes when FileStore reports it missing. Callers then
 * call open, run readRecord, insert, update or removeOwner, and finish with close, which releases
 * the handle. Each data operation returns MRET_ERR_INVALID_PARM while the store is not open.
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

public class FileOwnerStore {

    private RecordStore store;
    private PageReader cursor;
    protected File directory;

    public FileOwnerStore() {

        this(null);

    }

    /**
     * With a null directory, getDbPath returns the bare file name; otherwise the file is placed in
     * that directory. The key and value sizes passed to createFile match OwnerRecord's array
     * lengths.
     */
    public FileOwnerStore(File dataDirectory) {

        this.store = null;
        this.cursor = null;
        this.directory = dataDirectory;

        FileStore fstore = FileStore.getInstance();
        String dbPath = getDbPath();
        if (dbPath != null && dbPath.length() > 0) {
            if (MRET_ERR_NO_EXIST == fstore.checkFile(dbPath)) {
                fstore.createFile(dbPath, 1024, 64, 256);
            }
        }

    }

    /**
     * Builds the key the same way OwnerRecord.setName does: UTF-8 bytes, cut to 1024 and
     * zero-padded. For example, "ann" gives three bytes followed by 1021 zeros, the same key that
     * insert wrote.
     */
    public ResultCode removeOwner(String name) {
        byte[] keyBytes = new byte[1024];
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.store != null) {
            if (name != null) {
                byte[] nameBytes;
                try {
                    nameBytes = name.getBytes("UTF-8");
                } catch (Exception e1) {
                    nameBytes = name.getBytes();
                }
                int len = Math.min(nameBytes.length, keyBytes.length);
                System.arraycopy(nameBytes, 0, keyBytes, 0, len);
                for (int i = len; i < keyBytes.length; i++) keyBytes[i] = 0;
                opRet = store.delete(keyBytes);

            }
        }
        return(opRet);
    }

    /**
     * Looks up the entry by the record's name bytes and fills its 64 value bytes in place.
     */
    public ResultCode readRecord(OwnerRecord info) {
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.store != null) {
            if (info != null) {
                opRet = store.read(info.nameBytes, 0, info.valueBytes, 0, info.valueBytes.length);
            }
        }
        return(opRet);
    }

    protected String getDbPath() {
        String dbName = "fileOwnerInfoDB.db";
        if (this.directory != null) {
            File dbFile = new File(this.directory, dbName);
            return(dbFile.getAbsolutePath());
        }

        return(dbName);
    }

    /**
     * Releases any handle already held before opening again, so a repeated open does not leave the
     * earlier handle behind. MRET_ERR_FAIL means the path was empty or FileStore returned no
     * handle.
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

    public ResultCode update(OwnerRecord info) {
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.store != null) {
            if (info != null) {
                opRet = store.updateValue(info.nameBytes, 0, info.valueBytes, 0, info.valueBytes.length);
            }
        }
        return(opRet);
    }

    public ResultCode insert(OwnerRecord info) {
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.store != null) {
            if (info != null) {
                opRet = store.insertRecord(info.nameBytes, 0, info.valueBytes, 0, info.valueBytes.length);
            }
        }
        return(opRet);
    }

    /**
     * Can be called more than once: the handle is set to null after release, so a second call does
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
