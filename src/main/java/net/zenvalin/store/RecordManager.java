/*
 * Runs each read or write of stored records and their progress entries through a database object
 * that is created fresh for the call, opened, used and closed in a finally block. Records go
 * through WaitSendDb, keyed by sequence number and name, with FixedRecord and RecordInfo carrying
 * the values. Progress entries go through WaitSendProgressDb, keyed by sequence and page, with
 * ProgressRecord and RecordStat. Several methods retry the open and then the write, sleeping 80 ms
 * between tries, with one counter shared across both loops. Most methods report through ResultCode
 * values and turn an exception raised after the open into MRET_ERR_FAIL; nextId keeps an id
 * counter in a reserved progress entry.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import java.util.Hashtable;

public class RecordManager
{
    /**
     * Created once, in the static initializer, when the class is loaded.
     */
    static RecordManager instance = null;

    static
    {
        instance = new RecordManager();
    }

    private Hashtable cache = new Hashtable();
    
    /**
     * Guards nextId's read-then-update of the counter entry; as an instance field it serializes
     * only callers that share the same RecordManager.
     */
    protected Object lock = new Object();

    protected RecordManager() {}

    public ResultCode clearStat( int seqNo, int pageNo, boolean flag)
    {
        ResultCode result = ResultCode.MRET_ERR_FAIL;

        // A sequence number of 0 is rejected before any database is opened.
        if ( 0 == seqNo )
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        WaitSendProgressDb db = this.openStatFile();
        
    
        int index = 0;

        while (true)
        {
            // Open is tried at most 6 times: the check lets index 0 to 4 pass and breaks at 5,
            // after 480 ms of sleeps in all, and the last failing open result is then returned.
            result = db.open();

            if ( ResultCode.MRET_SUCCESS == result )
            {
                break;
            }
            
            try
            {
                Thread.sleep(80);
            }
            catch (Exception e )
            {

            }

            if ( index++ >= 5 )
            {
                break;
            }
        }
        
        if ( ResultCode.MRET_SUCCESS != result )
        {
            return result;
        }


        try
        {
            // the retry count carries on from the open attempts
            while (true)
            {
                // If the open succeeded at once, index is 0 and this call gets 6 tries; if the
                // open needed 3 tries, index is 2 and this call gets 4; once index is 5 or more, a
                // failure stops after a single try.
                result = db.saveProgress(seqNo, pageNo, flag);

                if ( ResultCode.MRET_SUCCESS == result )
                {
                    return result;
                }
                
                try
                {
                    Thread.sleep(80);
                }
                catch (Exception e )
                {

                }

                if ( index++ >= 5 )
                {
                    break;
                }
            }
            
        }
        catch (Exception e )
        {
            result = ResultCode.MRET_ERR_FAIL;
            e.printStackTrace();
        }
        finally
        {
            // Also runs on the early return inside the loop, so the database is closed whether the
            // save succeeds, fails or throws.
            db.close();
        }
        

        return result;
    }

    /**
     * One open attempt and no retry. Any exception from deleteRecord becomes MRET_ERR_FAIL.
     */
    public ResultCode delete(int seqID, String filename)
    {
        ResultCode result = ResultCode.MRET_ERR_FAIL;

        if ( ( 0 == seqID ) || (filename == null) )
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        
        WaitSendDb db = this.openFixedFile();
        result = db.open();
        
        if ( ResultCode.MRET_SUCCESS != result )
        {
            return result;
        }

        try
        {
            result = db.deleteRecord( seqID, filename);
        }
        catch (Exception e )
        {
            result = ResultCode.MRET_ERR_FAIL;
            
        }
        finally
        {
            db.close();
        }        

        return result;
    }
    
    public ResultCode store( int seqID, String filename, int identity)
    {
        ResultCode result = ResultCode.MRET_SUCCESS;
        
        if ( ( 0 == seqID ) || (filename == null) )
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        
        // All fields start as zero bytes, so apart from the count and name set below they read
        // back as 0 or empty unless readRecord fills them.
        FixedRecord record = new FixedRecord();

        WaitSendDb db = this.openFixedFile();
        int index = 0;

        while (true)
        {
            result = db.open();

            if ( ResultCode.MRET_SUCCESS == result )
            {
                break;
            }
            
            try
            {
                Thread.sleep(80);
            }
            catch (Exception e )
            {

            }

            if ( index++ >= 5 )
            {
                break;
            }
        }
        
        if ( ResultCode.MRET_SUCCESS != result )
        {
            return result;
        }

        try
        {
            // Count and name together form the key that readRecord looks up.
            record.setCount(seqID);
            record.setName(filename);

            // read() takes its field values from the record after this same call, so here readRecord
            // serves as the lookup that fills the record.
            result = db.readRecord(record);

            if ( ResultCode.MRET_SUCCESS != result )
            {
                // A missing entry goes to insertRecord with level 0 and this identity. That result
                // is returned without retry.
                if ( ResultCode.MRET_ERR_NO_EXIST == result )
                {
                    record.setLevel ((short)0);
                    record.setIndex ( identity );
    
                    result = db.insertRecord(record);
                }
             
    
                return result;
            }
    
            // A negative stored level ends the call with success and leaves the stored entry
            // unchanged.
            if ( record.getLevel() < 0 )
            {
                return ResultCode.MRET_SUCCESS;
            }
            
            //already been added
            if ( 0 != record.getIndex() )
            {
                return ResultCode.MRET_ERR_EXIST_ALREADY;
            }

            // Reached only when the stored level is 0 or more and the index is 0; an identity of 0
            // is skipped by setIndex, so the index stays 0 and only the level is written.
            record.setLevel ((short)0);
            record.setIndex ( identity );

            // the retry count carries on from the open attempts
            while (true)
            {
                // Uses whatever is left of the 6 tries after the failed opens, as in clearStat.
                result = db.updateRecord(record);

                if ( ResultCode.MRET_SUCCESS == result )
                {
                    return result;
                }
                
                try
                {
                    Thread.sleep(80);
                }
                catch (Exception e )
                {

                }

                if ( index++ >= 5 )
                {
                    break;
                }
            }
            
        }
        catch (Exception e )
        {
            result = ResultCode.MRET_ERR_FAIL;
            e.printStackTrace();
        }
        finally
        {
            db.close();
        }

        return result;
    }

    public ResultCode saveStat( RecordStat record, boolean updateOnly)
    {        
        ResultCode result = ResultCode.MRET_ERR_FAIL;

        if ( record == null )
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        if ( 0 == record.key )
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        
        ProgressRecord wsr = new ProgressRecord();
        
        // The names do not line up: endTime goes to the timestamp, startTime to the total size,
        // level to the length and timestamp to the key; readStat applies the reverse mapping, so
        // the two must change together.
        wsr.setSequence ( record.key );
        wsr.setPageCount ( record.slot );
        wsr.setStatus ( record.type);
        wsr.setTimestamp(record.endTime );
        wsr.setTotalSize(record.startTime);
        wsr.setLength(record.level );
        wsr.setFlag( record.enabled );
        wsr.setKey(record.timestamp);
        
        WaitSendProgressDb db = this.openStatFile();

        result = db.open();
        
        if ( ResultCode.MRET_SUCCESS != result )
        {
            return result;
        }

        try
        {
            result = db.updateRecord(wsr);

            // When updateOnly is false a missing entry is inserted instead; when it is true,
            // MRET_ERR_NO_EXIST is returned to the caller.
            if ( (ResultCode.MRET_ERR_NO_EXIST == result) && !updateOnly )
            {
                result = db.insertRecord(wsr);
            }
        }
        catch (Exception e )
        {
            result = ResultCode.MRET_ERR_FAIL;

            e.printStackTrace();
        }
        finally
        {
            db.close();
        }
                
        return result;
    }


    public ResultCode read(int seqID, String filename, RecordInfo record)
    {
        ResultCode result = ResultCode.MRET_ERR_FAIL;

        if ( ( 0 == seqID ) || (filename == null) || ( record == null ))
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        WaitSendDb db = this.openFixedFile();
        result = db.open();
        
        if ( ResultCode.MRET_SUCCESS != result )
        {
            return result;
        }

        try
        {
            // Built only for the lookup; the caller's RecordInfo is written only after readRecord
            // succeeds, so on any failure it keeps its old values.
            FixedRecord fixedRecord = new FixedRecord();

            fixedRecord.setCount(seqID);
            fixedRecord.setName(filename);

            result = db.readRecord(fixedRecord);

            if ( ResultCode.MRET_SUCCESS != result )
            {
                return result;
            }

            record.key = fixedRecord.getCount();
            // When the stored state text cannot be parsed, getState returns the code of
            // ResultCode.MRET_ERR, so type can hold that code instead of a stored state.
            record.type = fixedRecord.getState();
            record.enabled = fixedRecord.isEnabled();
            record.startTime = fixedRecord.getStartTime();
            record.endTime = fixedRecord.getEndTime();
            record.description = fixedRecord.getDescription();
            record.name = fixedRecord.getName();
            // The level comes from a single signed byte, so a value outside -128 to 127 given to
            // save comes back changed.
            record.level = fixedRecord.getLevel();
            record.index= fixedRecord.getIndex();
        }
        catch (Exception e )
        {
            result = ResultCode.MRET_ERR_FAIL;
            e.printStackTrace();
        }
        finally
        {
            db.close();
        }

        return result;
    }

    

    public ResultCode readStat(int seqID, int pageNo, RecordStat record)
    {
        ResultCode result = ResultCode.MRET_ERR_FAIL;
        
        if ( ( 0 == seqID ) || ( record == null ))
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        
        WaitSendProgressDb db = this.openStatFile();
        result = db.open();
        
        if ( ResultCode.MRET_SUCCESS != result )
        {
            return result;
        }


        try
        {
            ProgressRecord wsr = new ProgressRecord();
            wsr.setSequence ( seqID );
            // Sequence and page number together select the progress entry.
            wsr.setPageCount ( pageNo );

            result = db.readRecord(wsr);
            
            if ( ResultCode.MRET_SUCCESS == result )
            {
                record.key = wsr.getSequence();
                record.slot  = wsr.getPageCount();
                record.type = wsr.getStatus();
                record.endTime = wsr.getTimestamp();
                record.startTime = wsr.getTotalSize();
                record.level = (short)wsr.getLength();
                record.enabled = wsr.isFlag();
                record.timestamp = wsr.getKey();

                if ( record.endTime < 0 )
                {
                    record.endTime = 0;
                }

                if ( record.startTime < 0 )
                {
                    record.startTime = 0;
                }
            }
        }
        catch (Exception e )
        {
            result = ResultCode.MRET_ERR_FAIL;
            
        }
        finally
        {
            db.close();
        }

        return result;
    }

    /**
     * Uses the same open-and-retry pattern as clearStat. writeEnabled gets whatever retries are
     * left.
     */
    public ResultCode setEnabled( int key, String peer, boolean enabled)
    {
        ResultCode result = ResultCode.MRET_ERR_FAIL;

        // Only a zero key is rejected; peer goes to writeEnabled without a null check.
        if ( 0 == key )
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        WaitSendDb db = this.openFixedFile();
        int index = 0;

        while (true)
        {
            result = db.open();

            if ( ResultCode.MRET_SUCCESS == result )
            {
                break;
            }
            
            try
            {
                Thread.sleep(80);
            }
            catch (Exception e )
            {

            }

            if ( index++ >= 5 )
            {
                break;
            }
        }
        
        if ( ResultCode.MRET_SUCCESS != result )
        {
            return result;
        }


        try
        {
            // the retry count carries on from the open attempts
            while (true)
            {
                result = db.writeEnabled(key, peer, enabled);

                if ( ResultCode.MRET_SUCCESS == result )
                {
                    return result;
                }
                
                try
                {
                    Thread.sleep(80);
                }
                catch (Exception e )
                {

                }

                if ( index++ >= 5 )
                {
                    break;
                }
            }
            
        }
        catch (Exception e )
        {
            result = ResultCode.MRET_ERR_FAIL;
            e.printStackTrace();
        }
        finally
        {
            db.close();
        }
        

        return result;
    }

    public ResultCode save(RecordInfo record)
    {
        ResultCode result = ResultCode.MRET_ERR_FAIL;

        if ( record == null )
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        if ( 0 == record.key )
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        
        FixedRecord frr = new FixedRecord();
        
        // Some setters skip values: a null name, an index of 0 and times of zero or less are not
        // written, so those fields stay as zero bytes in this new record and read back as empty or
        // 0.
        frr.setCount(record.key);
        frr.setName(record.name);
        frr.setEnabled(record.enabled);
        frr.setState(record.type);
        frr.setDescription(record.description);
        // A level of -1, the RecordInfo default, is stored as the byte 0xFF and reads back as -1.
        frr.setLevel(record.level);
        frr.setIndex(record.index);
        frr.setStartTime(record.startTime);
        frr.setEndTime(record.endTime);
        
        WaitSendDb db = this.openFixedFile();

        result = db.open();
        
        if ( ResultCode.MRET_SUCCESS != result )
        {
            return result;
        }

        try
        {
            result = db.updateRecord(frr);

            // A missing entry is passed to insertRecord. Neither call is retried.
            if ( ResultCode.MRET_ERR_NO_EXIST == result )
            {
                result = db.insertRecord(frr);
            }
        }
        catch (Exception e )
        {
            result = ResultCode.MRET_ERR_FAIL;

            e.printStackTrace();
        }
        finally
        {
            db.close();
        }
                
        return result;
    }

    public boolean contains(int key, int segment)
    {
        boolean result = false;

        ResultCode code = ResultCode.MRET_ERR_FAIL;
        
        // A zero key, a failed open and any exception from hasEntry all give false, so false alone
        // does not show that the entry is absent.
        if ( 0 == key )
        {
            return result;
        }

        WaitSendProgressDb db = this.openStatFile();
        
        code = db.open();
        
        if ( ResultCode.MRET_SUCCESS != code )
        {
            return result;
        }

        try
        {
            result = db.hasEntry( key, segment );
        }
        catch (Exception e )
        {

        }
        finally
        {
            db.close();
        }

        return result;
    }

    /**
     * Each call returns a new, unopened database object; because both factories are protected, a
     * subclass can override them to supply different objects.
     */
    protected WaitSendDb openFixedFile()
    {
        return new WaitSendDb();
    }

    protected WaitSendProgressDb openStatFile()
    {
        return new WaitSendProgressDb();
    }

    public int nextId()
    {
        WaitSendProgressDb db = this.openStatFile();
        ProgressRecord ws = new ProgressRecord();
        // Sequence 0 and page 0 name the entry that holds the counter: its total size stores the
        // next id to hand out, and its timestamp counts calls.
        ws.setSequence(0);
        ws.setPageCount(0);
        
        db.open();

        int val = 0;

        try
        {
        // Holding the lock across the read and the update stops two threads using this instance
        // from receiving the same id.
        synchronized(this.lock)
        {
            ResultCode result = db.readRecord(ws);

            if ( ResultCode.MRET_ERR_NO_EXIST == result )
            {
                // On first use 1 is returned, 2 is stored as the next id and the call count starts
                // at 1.
                val = 1;
                ws.setTotalSize(2);
                ws.setTimestamp(1);
                result = db.insertRecord(ws);

                if ( ResultCode.MRET_SUCCESS != result )
                {
                    val = 0;
                }       
            }
            else if ( ResultCode.MRET_SUCCESS == result )
            {
                // The mask keeps the value between 0 and 32767; a failed update below resets it to
                // 0, so a result of 0 means no id was handed out.
                val = (short)(ws.getTotalSize() & 32767);

                // wrap the counter back to 1 once it reaches the limit
                if ((short)(val+1) >= 28672)
                {
                    // For example, a stored 28671 is returned and 1 is stored, so ids counting up
                    // from 1 reach 28671 and then start again at 1.
                    ws.setTotalSize(1);    
                }
                else
                {
                    // For example, a stored 100 is returned and 101 is stored for the next call.
                    ws.setTotalSize(val + 1);    
                }

                // The call count stops rising once it reaches 28672.
                if ( ws.getTimestamp() < 28672 )
                {
                    ws.setTimestamp(ws.getTimestamp() + 1);
    
                }
                
    
    
                result = db.updateRecord(ws);
    
                if ( ResultCode.MRET_SUCCESS != result )
                {
                    val = 0;
                }                
            }
        }
        
        }
        finally
        {
            // There is no catch, so an exception from the database reaches the caller, and the
            // database is closed first.
            db.close();
        }

        return val;
    }


}
