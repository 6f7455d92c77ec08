/*
 * Lookup database bound to a directory; its path is BookMarkLookupDB.db inside that directory, or
 * null when no directory was given.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.BookmarkLookupDb;

public class BookMarkLookupDb extends BookmarkLookupDb {

	public BookMarkLookupDb(File targetDir) {
		super(targetDir);
	}
	
	@Override
	protected String getDbPath() {
		return (null == dir)?null:new File(dir, "BookMarkLookupDB.db").getAbsolutePath();
	}

}
