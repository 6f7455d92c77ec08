/*
 * Lookup store whose database file is MediaPlayListLookupDB.db in the inherited directory; the
 * path is null when that directory is null.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.PlayListLookupStore;

public class MediaPlayListLookupDb extends PlayListLookupStore
{
	public MediaPlayListLookupDb(File pathHint)
	{
		super(pathHint);
	}

	@Override
	protected String getDbPath()
	{
		return (null == directory) ? null : new File(directory, "MediaPlayListLookupDB.db")
				.getAbsolutePath();
	}
}
