/*
 * Keeps one open handle to a record-store file of wait-send entries and passes keyed reads,
 * inserts, updates and deletes to it. The constructor only makes sure the file exists, so open
 * must succeed before the record methods can work. readRecord, updateRecord, insertRecord and
 * writeEnabled return an error code while db is null. open releases any earlier handle through
 * close, which closes the cursor before the store.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.cache.FileStore;
import app.cache.PageReader;
import app.cache.RecordStore;
import java.io.File;

public class WaitSendDb 
{
	private RecordStore  db = null;
	private PageReader cursor = null;
	protected File baseDir = null;
	
	public WaitSendDb() {
		this(null);
	}
	
	/**
	 * Creates the database file when it is missing. A null root puts the file in the working
	 * directory under a relative name. The first size matches the 76-byte key built in
	 * writeEnabled.
	 */
	public WaitSendDb(File pendingRoot) {
		super();
		this.baseDir = pendingRoot;
		FileStore store = FileStore.getInstance();
		// getDbPath is protected, so the null and empty checks here and in open matter only for an
		// override; this class always returns a non-empty name.
		final String targetFilename = getDbPath();
		if (targetFilename != null && targetFilename.length() > 0 && (ResultCode.MRET_ERR_NO_EXIST == store.checkFile(targetFilename))) {
			store.createFile(targetFilename, 76, 132, 4096);
		}
	}
	
	public ResultCode deleteRecord(int count, String string) {
		FixedRecord rec = new FixedRecord();
		rec.setCount(count);
		rec.setName(string);
		return db.delete(rec.header);
	}
	
	/**
	 * Sets a one-byte flag, 1 for true and 0 for false, in the record whose key is built from
	 * count and name. For example, count 42 puts the bytes "42" at 0..1 and zeros at 2..11; any
	 * decimal int is at most 11 bytes, so it always fits in 12.
	 */
	public ResultCode writeEnabled(int  count, String name, boolean flag)
	{
		// 76-byte key: 12-byte zero-padded id followed by the zero-padded, zero-terminated name
		final byte[] record = new byte[76];
		final byte[] value = new byte[1];
	    
		if (db == null)
	    	return ResultCode.MRET_ERR_INVALID_STATE;
		if ((count == 0) || (name == null))
	    	return ResultCode.MRET_ERR_INVALID_PARM;
	    
		byte[] idValue = null;
		try
		{
			idValue = String.valueOf(count).getBytes("UTF-8");
		}
		catch (Exception e)
		{
			idValue = String.valueOf(count).getBytes();
		}
		int size  = idValue.length;
		System.arraycopy(idValue, 0, record, 0, Math.min(size, 12));
		while (size < 12)
			record[size++] = (byte)0;
	    
		try
		{
			idValue = name.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			idValue = name.getBytes();
		}
		size = idValue.length;
		// The name gets 64 bytes (76 - 12). A longer name is cut to 64, and the final step then
		// overwrites its last byte, so at most 63 name bytes survive.
		final int maxLen = record.length - 12;
		System.arraycopy(idValue, 0, record, 12, Math.min(size, maxLen));
		while (size < maxLen)
			record[12 + size++] = (byte)0;
		
		record[record.length - 1] = 0;
		value[0] = (byte)(flag ? 1 : 0);
		return db.updateValue(record, 6, value, 0, 1);
	}
	
	public ResultCode readRecord(FixedRecord rec)
	{
		if ((db == null) || (rec == null))
			return ResultCode.MRET_ERR_INVALID_PARM;
		return db.read(rec.header, 0, rec.payload, 0, rec.payload.length);
	}
	
	protected String getDbPath() {
		if (baseDir != null) {
			return (new File(baseDir, "waitsendInfoDB.db")).getAbsolutePath();
		}
		return "waitsendInfoDB.db";
	}
	
	/**
	 * Returns MRET_ERR_FAIL when the path is empty or the store cannot open the entry; db is then
	 * left null.
	 */
	public ResultCode open()
	{
		final String filename  = getDbPath();
		final FileStore store = FileStore.getInstance();
		ResultCode resultCode = ResultCode.MRET_SUCCESS;
	    
		if ((filename != null) && (filename.length() > 0))
	    {
			// Closing first releases the previous handle instead of losing it.
			if (db != null)
				this.close();
			db = store.openEntry(filename);
			if (db == null) {
				resultCode = ResultCode.MRET_ERR_FAIL;
			}
	    } else {
	    	resultCode = ResultCode.MRET_ERR_FAIL;
	    }
			
		return resultCode;
	}
	
	public ResultCode updateRecord(FixedRecord rec) {
		if ((db == null) || (rec == null))
			return ResultCode.MRET_ERR_INVALID_PARM;
			return db.updateValue(rec.header, 0, rec.payload, 0, rec.payload.length);
	}
	
	public ResultCode insertRecord(FixedRecord rec) {
		if ((db == null) || (rec == null))
			return ResultCode.MRET_ERR_INVALID_PARM;
		return db.insertRecord(rec.header, 0, rec.payload, 0, rec.payload.length);
	}
	
	/**
	 * The cursor is closed before the store it reads from, and both fields are nulled, so close
	 * can be called twice.
	 */
	public void close() {
		this.closeCursor();
		if (db != null)
		{
			db.release();
			db = null;
		}
	}
	
	public void closeCursor() {
		if (cursor != null)
		{
			cursor.close();
			cursor = null;
		}
	}
	
}
