/*
 * Wraps the record file of playlist entries, keyed by a 12-byte decimal id with a 1783-byte data
 * block that matches PlayListRecord's arrays. The usual order is to construct (which creates the
 * file if FileStore reports it missing), open, run readRecord, insert, update or removeId, and
 * then close. For sequential reading, openCursor opens a cursor on the open database, seekRecord
 * reads through it, and closeCursor or close releases it. Data operations return
 * MRET_ERR_INVALID_PARM while the database is not open.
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

public class PlayListStore {

    private RecordStore database;
    private PageReader cursor;
    protected File directory;

    public PlayListStore() {

        this(null);

    }

    public PlayListStore(File dataDirectory) {

        this.database = null;
        this.cursor = null;
        this.directory = dataDirectory;

        FileStore fstore = FileStore.getInstance();
        String dbPath = getDbPath();
        if (dbPath != null && dbPath.length() > 0) {
            if (MRET_ERR_NO_EXIST == fstore.checkFile(dbPath)) {
                fstore.createFile(dbPath, 12, 1783, 256);
            }
        }

    }

    /**
     * Builds the key exactly as PlayListRecord.setId does, so removeId(5) deletes the entry stored
     * under '5' followed by eleven zero bytes. Unlike setId, this also encodes negative ids: -5
     * gives '-','5'.
     */
    public ResultCode removeId(int fileId) {

        byte[] idBytes = new byte[12];
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.database != null) {
            byte[] nameBytes;
            try {
                nameBytes = String.valueOf(fileId).getBytes("UTF-8");
            } catch (Exception e1) {
                nameBytes = String.valueOf(fileId).getBytes();
            }
            int len = Math.min(nameBytes.length, idBytes.length);
            System.arraycopy(nameBytes, 0, idBytes, 0, len);
            for (int i = len; i < idBytes.length; i++) idBytes[i] = 0;
            opRet = database.delete(idBytes);
        }
        return(opRet);

    }

    /**
     * Reads the whole 1783-byte data block for the record's id key, filling the path, sequence and
     * modified fields at once.
     */
    public ResultCode readRecord(PlayListRecord info) {
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.database != null) {
            if (info != null) {
                opRet = database.read(info.idBytes, 0, info.dataBytes, 0, info.dataBytes.length);
            }
        }
        return(opRet);

    }

    protected String getDbPath() {
        String dbName = "mediaPlayListDB.db";
        if (this.directory != null) {
            File dbFile = new File(this.directory, dbName);
            return(dbFile.getAbsolutePath());
        }

        return(dbName);
    }

    /**
     * Reads through the cursor, so openCursor must have produced a cursor first; the field is used
     * without a null check. Returns the cursor's boolean result. With a null record, it passes
     * null buffers and a zero length to the cursor.
     */
    public boolean seekRecord(PlayListRecord info, boolean forward) {
        boolean retVal = false;
        if (info != null) {
            if (forward) {
                retVal = cursor.read(info.idBytes, 1512, info.dataBytes, 1512, 256);
            } else {
                retVal = cursor.read(info.idBytes, 0, info.dataBytes, 0, info.dataBytes.length);
            }
        } else {
            retVal = cursor.read(null, 0, null, 0, 0);
        }
        return(retVal);
    }

    public ResultCode open() {
        ResultCode opRet = MRET_SUCCESS;
        FileStore stg = FileStore.getInstance();
        String dbPath = getDbPath();
        if (dbPath != null && dbPath.length() > 0) {
            if (this.database != null) close();
            this.database = stg.openEntry(dbPath);
            if (this.database == null) opRet = MRET_ERR_FAIL;
        } else {
            opRet = MRET_ERR_FAIL;
        }
        return(opRet);
    }

    /**
     * Copies the id key into a new array before calling updateValue; the full data block is
     * written.
     */
    public ResultCode update(PlayListRecord info) {
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.database != null) {
            if (info != null) {
                byte[] idBytes = new byte[info.idBytes.length];
                System.arraycopy(info.idBytes, 0, idBytes, 0, idBytes.length);
                opRet = database.updateValue(idBytes, 0, info.dataBytes, 0, info.dataBytes.length);
            }
        }
        return(opRet);
    }

    public ResultCode insert(PlayListRecord info) {
        ResultCode opRet = MRET_ERR_INVALID_PARM;
        if (this.database != null) {
            if (info != null) {
                opRet = database.insertRecord(info.idBytes, 0, info.dataBytes, 0, info.dataBytes.length);
            }
        }
        return(opRet);
    }


    /**
     * Closes any cursor before releasing the database the cursor was opened from.
     */
    public void close() {
        closeCursor();
        if (this.database != null) {
            this.database.release();
            this.database = null;
        }
    }

    /**
     * Replaces any existing cursor. When the database is not open, the cursor stays null.
     */
    public void openCursor() {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
        if(this.database != null){
            this.cursor = this.database.openCursor();
        }
    }
    public void closeCursor() {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
    }

}
