/*
 * Keeps a lookup file of 2048-byte records keyed by 12 bytes, laid out as LookupRecord, through a
 * RecordStore obtained from the shared FileStore. Construction creates the file if it is missing.
 * open must succeed before findEntry, insertEntry or updateEntry; otherwise they return
 * MRET_ERR_INVALID_PARM. close releases the handle.
 */
package net.zenvalin.store;

import java.io.File;

import app.archive.ResultCode;
import app.cache.FileStore;
import app.cache.PageReader;
import app.cache.RecordStore;

public class BookmarkLookupDb
{
    private RecordStore database = null;
    private PageReader cursor = null;

    protected File dir = null;

    public BookmarkLookupDb()
    {
        this(null);
    }

    public BookmarkLookupDb(File dirLocation)
    {
        dir = dirLocation;
        FileStore mgr = FileStore.getInstance();
        String path = getDbPath();
        // The file is created only when checkFile reports that it does not exist, so an existing
        // lookup file is kept. The first two sizes match LookupRecord's body and key lengths.
        if ( path != null && path.length() > 0 && ResultCode.MRET_ERR_NO_EXIST == mgr.checkFile(path) )
        {
            mgr.createFile(path, 2048, 12, 256);
        }
    }

    public ResultCode addEntry(String path, String linkpath, String statecode, String peername)
    {
        LookupRecord rec = new LookupRecord();
        rec.setValues(path, linkpath, statecode, peername);

        // database is used here without a null check, so open must have succeeded before this
        // call.
        return database.insertRecord(rec.body, 0, rec.key, 0, rec.key.length);
    }

    public ResultCode findEntry(LookupRecord record)
    {
        ResultCode ret = ResultCode.MRET_ERR;

        if ( database == null || record == null )
        { return ResultCode.MRET_ERR_INVALID_PARM;}

        // Reads the data stored under record.key into record.body, so the caller sets the key
        // first, for example with setId.
        ret = database.read(record.body, 0, record.key, 0, record.key.length);

        return ret;
    }

    /**
     * helper: gets the full path (with filename) to the lookup database
     * @return full path to the database if directory specified, otherwise simply the filename
     */
    protected String getDbPath()
    {
        // With no directory only the bare file name is returned, which resolves against the
        // working directory of the process.
        return (dir != null) ? new File(dir, "bookmarkLookupDB.db").getAbsolutePath() : "bookmarkLookupDB.db";
    }

    public ResultCode open()
    {
        ResultCode ret = ResultCode.MRET_SUCCESS;

        String path = getDbPath();
        FileStore mgr = FileStore.getInstance();

        if (path != null && path.length() > 0)
        {
            // Closing first keeps a reopen from leaving the earlier RecordStore unreleased.
            if (database != null)
            {
                close();
            }
            database = mgr.openEntry(path);
            ret = (database == null) ? ResultCode.MRET_ERR_FAIL: ResultCode.MRET_SUCCESS;
        }
        else
        {
            ret = ResultCode.MRET_ERR_FAIL;
        }

        return ret;
    }

    public ResultCode updateEntry(LookupRecord record)
    {
        ResultCode ret = ResultCode.MRET_ERR;

        if ( database == null || record == null )
        { return ResultCode.MRET_ERR_INVALID_PARM;}

        // pass a copy of the record body as the key
        byte[] rawdata = new byte[record.body.length];
        System.arraycopy(record.body, 0, rawdata, 0, rawdata.length);
        ret = database.updateValue(rawdata, 0, record.key, 0, record.key.length);

        return ret;
    }

    public ResultCode insertEntry(LookupRecord record)
    {
        ResultCode ret = ResultCode.MRET_ERR;

        if ( database == null || record == null )
        { return ResultCode.MRET_ERR_INVALID_PARM;}

        ret = database.insertRecord(record.body, 0, record.key, 0, record.key.length);

        return ret;
    }


    public void close()
    {
        // The cursor is closed before the store it reads from. Nulling database makes later calls
        // return MRET_ERR_INVALID_PARM and makes a second close do nothing.
        closeCursor();
        if (database != null)
        {
            database.release();
            database = null;
        }
    }

    public void closeCursor()
    {
        if (cursor != null)
        {
            cursor.close();
            cursor = null;
        }
    }

}
