/*
 * Keeps progress records on file in ProgressRecord's layout, using the 24-byte header as key and
 * the 83-byte body as value, through a RecordStore from the shared FileStore. The constructor
 * creates the file when it is missing, open must succeed before other calls, and close releases
 * the store. saveProgress and hasEntry build a key from a sequence and a parent sequence in the
 * header's layout and touch only the flag byte. readRecord, insertRecord and updateRecord move
 * whole records.
 */
package net.zenvalin.store;

import java.io.File;

import app.archive.ResultCode;
import app.cache.FileStore;
import app.cache.PageReader;
import app.cache.RecordStore;

public class WaitSendProgressDb
{
    private RecordStore database = null;
    private PageReader cursor = null;

    protected File dir = null;

    public WaitSendProgressDb()
    {
        this(null);
    }

    public WaitSendProgressDb(File dirLocation)
    {
        dir = dirLocation;
        FileStore mgr = FileStore.getInstance();
        String path = getDbPath();
        if ( path != null && path.length() > 0 && ResultCode.MRET_ERR_NO_EXIST == mgr.checkFile(path) )
        {
            // The first two sizes match ProgressRecord's header and body lengths, and an existing
            // file is left as it is.
            mgr.createFile(path, 24, 83, 4096);
        }
    }

    public ResultCode saveProgress(int sequence, int parentSeq, boolean isFolder)
    {
        ResultCode ret = ResultCode.MRET_ERR;

        final int STYPE_LENGTH = 12;
        final int SKEY_LENGTH = 24;

        // key layout: sequence in bytes 0..11, parent sequence in bytes 12..23
        final byte[] newkey = new byte[SKEY_LENGTH];
        final byte[] flagarry = new byte[1];

        // Unlike the record methods, a closed store reports MRET_ERR_INVALID_STATE here. A zero
        // sequence is refused as an invalid parameter.
        if ( database == null )
        { return ResultCode.MRET_ERR_INVALID_STATE;}
        if ( sequence == 0)
        { return ResultCode.MRET_ERR_INVALID_PARM;}

        byte[] numbarry = null;
        try{
            numbarry = String.valueOf(sequence).getBytes("UTF-8");
        }catch (Exception exIgnore){
            numbarry = String.valueOf(sequence).getBytes();
        }
        int barrylen = ((numbarry != null) ? numbarry.length : 0);

        // For example, sequence 7 and parentSeq 3 give "7" plus eleven zero bytes, then "3" plus
        // eleven zero bytes. These are the same bytes that setSequence(7) and setPageCount(3) put
        // in a ProgressRecord header.
        int xlen = Math.min(barrylen, STYPE_LENGTH);
        System.arraycopy(numbarry, 0, newkey, 0, xlen);
        for ( int nx = barrylen; nx < STYPE_LENGTH; nx++ )
        {
            newkey[nx] = 0; }

        try{
            numbarry = String.valueOf(parentSeq).getBytes("UTF-8");
        }catch (Exception exIgnore){
            numbarry = String.valueOf(parentSeq).getBytes();
        }
        barrylen = ((numbarry != null) ? numbarry.length : 0);
        // newkey is a final local array, so keylen is 24 and the parent field spans 12 bytes.
        int keylen = ((newkey != null) ? newkey.length : 12);

        int strtx = STYPE_LENGTH;
        xlen = Math.min(barrylen, (keylen - strtx));
        System.arraycopy(numbarry, 0, newkey, strtx, xlen);

        for ( int nx = barrylen; nx < (keylen - strtx); nx++ )
        {
            newkey[strtx + nx] = 0; }

        flagarry[0] = (byte)((isFolder == true) ? 0x01 : 0x00);

        ret = ResultCode.MRET_SUCCESS;

        // update the flag, insert the record if it does not exist yet
        ResultCode res = database.updateValue(newkey, 58, flagarry, 0, 1);
        if ( ResultCode.MRET_ERR_NO_EXIST == res )
        {
            ret = database.insertRecord(newkey, 58, flagarry, 0, 1);
        }
        else
        {
            ret = res;
        }

        return ret;
    }

    public ResultCode readRecord(ProgressRecord record)
    {
        ResultCode ret = ResultCode.MRET_ERR;

        if ( database == null || record == null )
        { return ResultCode.MRET_ERR_INVALID_PARM;}

        // The header acts as the key and must be set before the call, and the stored body is
        // copied into record.body.
        ret = database.read(record.header, 0, record.body, 0, record.body.length);

        return ret;
    }

    /**
     * helper: gets the full path (with filename) to the info database
     * @return full path to the database if directory specified, otherwise simply the filename
     */
    protected String getDbPath()
    {
        return (dir != null) ? new File(dir, "waitsendprogressInfoDB.db").getAbsolutePath() : "waitsendprogressInfoDB.db";
    }

    public boolean hasEntry(int sequence, int parentSeq)
    {
        boolean ret = false;

        final int STYPE_LENGTH = 12;
        final int SKEY_LENGTH = 24;

        // key layout: sequence in bytes 0..11, parent sequence in bytes 12..23
        final byte[] newkey = new byte[SKEY_LENGTH];
        final byte[] flagarry = new byte[1];

        if ( database == null )
        {return ret;}
        // A missing store or a zero sequence returns false rather than an error code.
        if ( sequence == 0)
        {return ret;}

        byte[] numbarry = null;
        try{
            numbarry = String.valueOf(sequence).getBytes("UTF-8");
        }catch (Exception exIgnore){
            numbarry = String.valueOf(sequence).getBytes();
        }
        int barrylen = ((numbarry != null) ? numbarry.length : 0);

        int xlen = Math.min(barrylen, STYPE_LENGTH);
        System.arraycopy(numbarry, 0, newkey, 0, xlen);
        for ( int nx = barrylen; nx < STYPE_LENGTH; nx++ )
        { newkey[nx] = 0; }

        try{
            numbarry = String.valueOf(parentSeq).getBytes("UTF-8");
        }catch (Exception exIgnore){
            numbarry = String.valueOf(parentSeq).getBytes();
        }
        barrylen = ((numbarry != null) ? numbarry.length : 0);
        int keylen = ((newkey != null) ? newkey.length : 12);

        int strtx = STYPE_LENGTH;
        xlen = Math.min(barrylen, (keylen - strtx));
        System.arraycopy(numbarry, 0, newkey, strtx, xlen);

        for ( int nx = barrylen; nx < (keylen - strtx); nx++ )
        { newkey[strtx + nx] = 0; }

        // Reads only the flag byte of the matching record.
        ResultCode res = database.read(newkey, 58, flagarry, 0, flagarry.length);

        if ( ResultCode.MRET_SUCCESS == res )
        {
           // The result is true only when the record exists and its flag byte is 1. A record saved
           // with isFolder false therefore reports false, just like a missing one.
           ret = ( 1 == flagarry[0]) ? true : false;
        }
        else
        {
           ret = false;
        }

        return ret;
    }

    public ResultCode open()
    {
        ResultCode ret = ResultCode.MRET_SUCCESS;

        String path = getDbPath();
        FileStore mgr = FileStore.getInstance();

        if (path != null && path.length() > 0)
        {
            // Reopening first releases the current handle.
            if (database != null)
            {
                close();
            }
            database = mgr.openEntry(path);
            ret = (database == null) ? ResultCode.MRET_ERR_FAIL : ResultCode.MRET_SUCCESS;
        }
        else
        {
            ret = ResultCode.MRET_ERR_FAIL;
        }

        return ret;
    }

    public ResultCode updateRecord(ProgressRecord record)
    {
        ResultCode ret = ResultCode.MRET_ERR;

        if ( database == null || record == null )
        { return ResultCode.MRET_ERR_INVALID_PARM;}

        // Writes the whole body under the header key. A missing record comes back as a store
        // result, which saveProgress relies on, so use insertRecord for new entries.
        ret = database.updateValue(record.header, 0, record.body, 0, record.body.length);

        return ret;
    }

    public ResultCode insertRecord(ProgressRecord record)
    {
        ResultCode ret = ResultCode.MRET_ERR;

        if ( database == null || record == null )
        { return ResultCode.MRET_ERR_INVALID_PARM;}

        ret = database.insertRecord(record.header, 0, record.body, 0, record.body.length);

        return ret;
    }

    public void close()
    {
        // The cursor is closed before the store. Nulling database makes later calls be rejected
        // and a second close do nothing.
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
