/*
 * Task database whose file is FileTask.db inside the inherited dbDir; resolvePath builds that
 * absolute path and returns null when the directory is null.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.TaskDatabase;

public class FileTaskDb extends TaskDatabase {
	
	public FileTaskDb() {
		super();
	}
	
	public FileTaskDb(File dbDir) {
		super(dbDir);
	}

	@Override
	protected String getDbPath() {
		return resolvePath(dbDir);
	}

	@Override
	public String resolvePath(File contextFileLocation) {
		String dbFilePath = null;
		if (contextFileLocation != null) {
			File resolvedFilePath = new File(contextFileLocation, "FileTask.db");
			dbFilePath = resolvedFilePath.getAbsolutePath();
		}
		return dbFilePath;
	}
	
}
