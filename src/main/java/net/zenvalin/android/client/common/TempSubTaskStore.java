/*
 * A subtask database kept as TMPFileSubTask.db in the given directory; it returns a null path when
 * the directory is null.
 */
package net.zenvalin.android.client.common;

import net.zenvalin.store.SubtaskDatabase;

import java.io.File;

public class TempSubTaskStore extends SubtaskDatabase {
	public TempSubTaskStore(File dbRoot) {
		super(dbRoot);
	}

	@Override
	protected String getDbPath() {
		return directory == null ? null : new File(directory,"TMPFileSubTask.db").getAbsolutePath();
	}
}
