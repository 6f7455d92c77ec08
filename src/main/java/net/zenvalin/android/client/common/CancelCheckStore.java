/*
 * Points the inherited task-id store at a file named FileTask.cancelchk.db inside the store's
 * directory; a null directory gives a null path.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.TaskIdStore;

public class CancelCheckStore extends TaskIdStore {

	public CancelCheckStore(File applicationDir) {
		super(applicationDir);
	}

	@Override
	protected String getDbPath() {
		// The path is absolute, so it does not depend on the process working directory.
		return (dir == null ? null : new File(dir, "FileTask.cancelchk.db").getAbsolutePath());
	}
}
