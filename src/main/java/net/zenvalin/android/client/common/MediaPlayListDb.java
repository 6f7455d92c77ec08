/*
 * Playlist store whose database file is MediaPlayListDB.db in the inherited directory; the path is
 * null when that directory is null.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.PlayListStore;

public class MediaPlayListDb extends PlayListStore
{
	public MediaPlayListDb(File pathHint)
	{
		super(pathHint);
	}

	@Override
	protected String getDbPath()
	{
		return (null == directory) ? null : new File(directory, "MediaPlayListDB.db")
				.getAbsolutePath();
	}
}
