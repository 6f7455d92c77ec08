/*
 * Points the inherited task database at a file named FileTask.cancel.db inside its database
 * directory; a null directory gives a null path.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.TaskDatabase;

public class CancelStore extends TaskDatabase {

	public CancelStore(File applicationDir) {
		super(applicationDir);
	}

	@Override
	protected String getDbPath() {
		// The path is absolute, so it does not depend on the process working directory.
		return (dbDir == null ? null : new File(dbDir, "FileTask.cancel.db").getAbsolutePath());
	}
}
