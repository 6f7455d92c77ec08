/*
 * Keeps share records in a record-store file named shareInfoDB.db, placed under the given base
 * directory or in the working directory when there is none. The constructor creates the file if it
 * is missing. open() then binds the RecordStore used by the record methods, and openCursor() binds
 * the PageReader that readNext uses for sequential reads. close() ends both, the cursor first.
 */
package net.zenvalin.store;

import java.io.File;

import app.archive.ResultCode;
import app.cache.FileStore;
import app.cache.PageReader;
import app.cache.RecordStore;

public class ShareInfoDb {
	/**
	 * Default constructor of the instance to store shared information.
	 */
	public ShareInfoDb() {
		this( null );
	}

	public ShareInfoDb( File baseDir ) {
		baseDirectory = baseDir;
		FileStore store = FileStore.getInstance();
		String path = getDbPath();
		// The file is created only when checkFile reports MRET_ERR_NO_EXIST, sized by
		// ShareRecord's data and header lengths; an existing file is kept.
		if( path != null && path.length() > 0 && ResultCode.MRET_ERR_NO_EXIST == store.checkFile( path ) )
			store.createFile( path, ShareRecord.RECORD_DATA_SIZE, ShareRecord.RECORD_HEADER_SIZE, 2048 );
	}

	/**
	 * Needs openCursor() after a successful open(). The record's data and whole header are the
	 * read buffers, and a null record reads into none.
	 */
	public boolean readNext( ShareRecord rec ) {
		boolean res = false;
		if( null != rec )
			res = session.read( rec.data, 0, rec.header, 0, rec.header.length );
		else
			res = session.read( null, 0, null, 0, 0 );
		return res;
	}
	
	public ResultCode open() {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		String path = getDbPath();
		FileStore store = FileStore.getInstance();
		if( path != null && path.length() > 0 ) {
			// Reopening first closes the current store and its cursor, so no cursor is left on a
			// released store.
			if( null != database )
				close();
			database = store.openEntry( path );
			if( null == database )
				ret = ResultCode.MRET_ERR_FAIL;
		}
		else
			ret = ResultCode.MRET_ERR_FAIL;
		return ret;
	}

	/**
	 * Builds a record that holds only the path and description and deletes by its data bytes. It
	 * needs a successful open() first.
	 */
	public ResultCode deleteShare( String netPath, String desc ) {
		ShareRecord rec = new ShareRecord();
		rec.setFilePath( netPath );
		rec.setDescription( desc );

		return database.delete( rec.data );
	}

	/**
	 * insertRecord, updateRecord and addRecord need a successful open() first; without it they
	 * return MRET_ERR_INVALID_PARM.
	 */
	public ResultCode insertRecord( ShareRecord record ) {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		if( null != database && null != record )
			ret = database.insertRecord( record.data, 0, record.header, 0, record.header.length );
		else
			ret = ResultCode.MRET_ERR_INVALID_PARM;
		return ret;
	}

	public ResultCode updateRecord( ShareRecord record ) {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		if( null != database && null != record )
			ret = database.updateValue( record.data, 0, record.header, 0, record.header.length );
		else
			ret = ResultCode.MRET_ERR_INVALID_PARM;
		return ret;
	}

	public ResultCode addRecord( ShareRecord record ) {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		if( null != database && null != record )
			ret = database.insertRecord( record.data, 0, record.header, 0, record.header.length );
		else
			ret = ResultCode.MRET_ERR_INVALID_PARM;
		return ret;
	}

	/**
	 * Reads the record stored under record's path into record. Needs a successful open() first.
	 */
	public ResultCode findRecord( ShareRecord record ) {
		if( null == database || null == record )
			return ResultCode.MRET_ERR_INVALID_PARM;
		return database.read( record.data, 0, record.header, 0, record.header.length );
	}

	public void close() {
		closeCursor();
		if( null != database ) {
			database.release();
			database = null;
		}
	}
	
	/**
	 * Any earlier cursor is closed first. Without an open store, session stays null.
	 */
	public void openCursor() {
		if( null != session ) {
			session.close();
			session = null;
		}
		if( null != database )
			session = database.openCursor();
	}
	
	public void closeCursor() {
		if( null != session ) {
			session.close();
			session = null;
		}
	}
	
	private RecordStore database = null;
	private PageReader session = null;
	protected File baseDirectory = null;
	
	protected String getDbPath() {
		String result = "";
		if( null != baseDirectory )
			result = new File( baseDirectory, "shareInfoDB.db" ).getAbsolutePath();
		else
			result = "shareInfoDB.db";
		return result;
	}

}
