/*
 * Process-wide singleton that creates the playlist and lookup stores inside one root directory.
 * Call setRootDir first, because each factory call uses whatever root is set at that moment.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.PageStore;
import net.zenvalin.store.PlayListLookupStore;
import net.zenvalin.store.PlayListStore;

public class MediaPlayListDbManager extends PageStore
{
	private static MediaPlayListDbManager instance = new MediaPlayListDbManager();

	public static MediaPlayListDbManager getInstance()
	{
		return instance;
	}

	/**
	 * Default root, used until setRootDir succeeds.
	 */
	private File rootDir = new File("");

	public boolean setRootDir(File rootDir)
	{
		boolean result = false;

		// A null or non-directory argument returns false and leaves the previous root in place.
		if (null != rootDir && rootDir.isDirectory()) {
			this.rootDir = rootDir;
			result = true;
		}

		return result;
	}

	@Override
	protected PlayListStore newPlayListStore()
	{
		return new MediaPlayListDb(rootDir);
	}

	@Override
	protected PlayListLookupStore newLookupStore()
	{
		return new MediaPlayListLookupDb(rootDir);
	}
}
