/*
 * Share-info store whose file name includes the current user id, e.g. id "abc" gives
 * ShareInfoDB_abc.db. An empty id uses "n", and the path is null without a base directory.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import app.archive.TextUtil;

public class ShareInfoDb extends net.zenvalin.store.ShareInfoDb
{
	public ShareInfoDb(File baseDirectory)
	{
		super(baseDirectory);
	}

	@Override
	protected String getDbPath()
	{
		return (null == baseDirectory)
				? null
				: new File(baseDirectory, String.format("ShareInfoDB_%s.db",
						TextUtil.defaultIfEmpty(AppPrefs.getInstance().getUserId(), "n")))
						.getAbsolutePath();
	}
}
