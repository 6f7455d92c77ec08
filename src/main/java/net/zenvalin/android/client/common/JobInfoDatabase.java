/*
 * Task database stored as JobInfo.db inside its directory.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.TaskDatabase;

public class JobInfoDatabase extends TaskDatabase {


	public JobInfoDatabase() {
		super();
	}

	public JobInfoDatabase(File dbDir) {
		super(dbDir);
	}

	@Override
	protected String getDbPath() {
		return resolvePath(dbDir);
	}


	/**
	 * Public, so JobDatabaseManager can get the path without opening a database; a null folder
	 * gives a null path.
	 */
	@Override
	public String resolvePath(File folderName) {
		return (folderName == null) ? null : new File(folderName,"JobInfo.db").getAbsolutePath();
	}

}
