/*
 * Wraps a record store file holding bookmarks. The constructor creates the file if it is absent,
 * and open attaches a RecordStore. The read, insert, update and delete calls work through that
 * store and return MRET_ERR_INVALID_PARM while none is open. Sequential reading goes through a
 * separate cursor from openCursor, which readNext uses without a null check, so open and then
 * openCursor must have run first; close shuts the cursor before releasing the store.
 */
package net.zenvalin.store;

import java.io.File;

import app.archive.ResultCode;
import app.cache.FileStore;
import app.cache.PageReader;
import app.cache.RecordStore;

public class BookmarkStore {

    private RecordStore database = null;
    private PageReader session = null;

    /**
     * Directory holding the database file; null means the bare relative file name is used.
     */
    protected File dir = null;

    public BookmarkStore() {
        this(null);
    }

    public BookmarkStore(File dir)
    {
        this.dir = dir;
        FileStore fileStore = FileStore.getInstance();
        String dirpath = getDbPath();
        // Only creates the file when checkFile reports it missing; any other result leaves the
        // file as is.
        if (null!= dirpath && dirpath.length()>0) {
            ResultCode ret = fileStore.checkFile(dirpath);
            if (ResultCode.MRET_ERR_NO_EXIST == ret) {
                // create db if it doesn't already exist
                fileStore.createFile(dirpath, 12, 3604, 256);
            }
        }
    }

    public ResultCode deleteRecord(int pos)
    {
        // Keys are 12 bytes: pos as decimal UTF-8 text, zero-padded; pos 42 gives '4','2' followed
        // by ten zero bytes.
        byte[] key = new byte[12];
        byte[] posByte;
        ResultCode rc = ResultCode.MRET_ERR_INVALID_PARM;
        if (null!=database) {
            try {
                posByte = String.valueOf(pos).getBytes("UTF-8");
            } catch (Exception ex) {
                // fall back to the default encoding
                posByte = String.valueOf(pos).getBytes();
            }
            // The copy is capped at 12 bytes; the longest int text, -2147483648, is 11 bytes, so
            // it always fits.
            int copylen = Math.min(posByte.length, key.length);
            System.arraycopy(posByte, 0, key, 0, copylen);
            for (int i = copylen; i < key.length; i++) {
                key[i] = 0;
            }
            rc = database.delete(key);
        }

        return rc;
    }

    protected String getDbPath()
    {
        String retpath = "bookmarkDB.db";
        if (null != dir) {
            File dirfile = new File(dir, "bookmarkDB.db");
            retpath = dirfile.getAbsolutePath();
        }
        return retpath;
    }


    public boolean readNext(RecordBuffer buf)
    {
        boolean ret=false;
        if (null != buf) {
            ret = session.read(buf.code,0,buf.buffer,0,buf.buffer.length);
        } else {
            // With no buffer, the cursor read is called with null arrays and zero length.
            ret = session.read(null, 0, null, 0, 0);
        }
        return ret;
    }

    public ResultCode open()
    {
        ResultCode ret = ResultCode.MRET_SUCCESS;
        FileStore fileStore = FileStore.getInstance();
        String dirpath = getDbPath();
        if (null!= dirpath && dirpath.length()>0) {

            // Reopening closes the current store and its cursor first, so at most one store is
            // held at a time.
            if (null != database) {
                close();
            }
            database = fileStore.openEntry(dirpath);

            if (null == database) {
                ret = ResultCode.MRET_ERR_FAIL;
            }
        } else {
            ret = ResultCode.MRET_ERR_FAIL;
        }
        return ret;
    }

    public ResultCode readEntry(RecordBuffer buf)
    {
        ResultCode ret = ResultCode.MRET_ERR_INVALID_PARM;
        if (null != database && null != buf) {
            ret = database.read(buf.code, 0, buf.buffer, 0, buf.buffer.length);
        }
        return ret;
    }

    public ResultCode updateEntry(RecordBuffer buf)
    {
        ResultCode ret = ResultCode.MRET_ERR_INVALID_PARM;
        if (null != database && null != buf) {
            // The key passed to updateValue is a fresh copy of buf.code, not the caller's array.
            byte[] k = new byte[buf.code.length];
            System.arraycopy(buf.code,0,k,0,k.length);
            ret = database.updateValue(k, 0, buf.buffer, 0, buf.buffer.length);
        }
        return ret;
    }

    public void close()
    {
        // The cursor is closed before the store it was opened from is released.
        closeCursor();

        if (null != database) {
            database.release();
            database = null;
        }
    }

    public ResultCode insertEntry(RecordBuffer buf)
    {
        ResultCode ret = ResultCode.MRET_ERR_INVALID_PARM;
        if (null != database && null != buf) {
            ret = database.insertRecord(buf.code, 0, buf.buffer, 0, buf.buffer.length);
        }
        return ret;
    }

    public void openCursor()
    {
        // Any earlier cursor is closed first; if no store is open, session stays null.
        if (null!=session) {
            session.close();
            session = null;
        }
        if (null != database) {
            session = database.openCursor();
        }
    }

    public void closeCursor()
    {
        if (null != session) {
            session.close();
            session = null;
        }
    }
}
