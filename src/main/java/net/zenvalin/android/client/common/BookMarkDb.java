package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.BookmarkStore;

public class BookMarkDb extends BookmarkStore {
	/**
	 * Use specified directory to create database object
	 * 
	 * @param targetDir the target directory
	 */
	public BookMarkDb(File targetDir) {
		super(targetDir);
		
	}
	
	/**
	 * The file sits directly in dir. A null dir gives a null path.
	 */
	@Override
	protected String getDbPath() {
		return (null == dir)?null:new File(dir, "BookMarkDB.db").getAbsolutePath();
	}
}
