/*
 * A task database kept as TMPFileTask.db in dbDir, with a null path when dbDir is null.
 */
package net.zenvalin.android.client.common;

import net.zenvalin.store.TaskDatabase;

import java.io.File;

public class TempTaskStore extends TaskDatabase {
	public TempTaskStore(File dir) {
		super(dir);
	}

	@Override
	protected String getDbPath() {
		return dbDir == null ? null : new File(dbDir,"TMPFileTask.db").getAbsolutePath();
	}
}
