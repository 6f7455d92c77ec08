/*
 * Singleton job store that works only through JobInfoDatabase for short access and SubJobDatabase
 * for long access, both created over the directory given to setDirectory; the page, backup and
 * index openers return null. isOpen reports only whether a directory has been accepted. initialize
 * deletes any existing SubJobDatabase file, so it should run after the directory is set.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import app.archive.ResultCode;
import net.zenvalin.store.TaskIdStore;
import net.zenvalin.store.StoreBase;
import net.zenvalin.store.SubtaskDatabase;
import net.zenvalin.store.TaskDatabase;

public class JobDatabaseManager extends StoreBase {

	private static JobDatabaseManager instance = new JobDatabaseManager();
	private File directory = new File("");
	private boolean directorySet = false;

	public static JobDatabaseManager getInstance() {
		return instance;
	}

	public boolean setDirectory(File dataDirectory) {
		if (dataDirectory == null || !dataDirectory.isDirectory()) {
			return false;
		}
		File tmpOldDir = directory;
		directory = dataDirectory;
		// Once true this stays true; later calls can only switch to another existing directory.
		directorySet = true;
		if (tmpOldDir != null) {
			boolean sameDir = tmpOldDir.equals(directory);
		}
		return true;
	}


	@Override
	public boolean isOpen() {
		return directorySet;
	}

	@Override
	protected String getFilePath() {
		// A throwaway JobInfoDatabase is built only to reuse its path rule, so the path is
		// JobInfo.db in the current directory.
		JobInfoDatabase sampleDb = new JobInfoDatabase();
		return sampleDb.resolvePath(directory);
	}

	@Override
	protected TaskDatabase openPageStore() {
		return null;
	}

	@Override
	protected TaskDatabase openBackupStore() {
		return null;
	}

	@Override
	protected TaskIdStore openPageIndex() {
		return null;
	}

	@Override
	protected SubtaskDatabase createLongAccess(int index) {
		return new SubJobDatabase(directory);
	}

	@Override
	protected TaskDatabase createShortAccess() {
		return new JobInfoDatabase(directory);
	}

	@Override
	protected TaskIdStore openBackupIndex() {
		return null;
	}

	@Override
	protected short getSlotLimit() {
		// 16 * 1024 = 16384, which fits under the short maximum of 32767.
		return 16 * 1024;
	}

	@Override
	protected long getStoredSize() {
		File dbFile = new File(SubJobDatabase.getDatabasePath(directory));
		// A missing file, or a directory at that path, counts as size 0.
		return (dbFile.exists() && dbFile.isFile()) ? dbFile.length() : 0;
	}

	@Override
	public ResultCode initialize() {
		ResultCode result;
		File dbFile = new File(SubJobDatabase.getDatabasePath(directory));
		if (!dbFile.exists()) {
			// no database file, nothing to check
			result = ResultCode.MRET_SUCCESS;
		} else {

			// database file exists, open it
			SubtaskDatabase statsAccess = createLongAccess(0);
			try {
				statsAccess.open();
				statsAccess.deleteFile();
				result = ResultCode.MRET_SUCCESS;
			} catch (Exception e) {
				// Any exception from open or deleteFile is reported as MRET_ERR_FAIL.
				result = ResultCode.MRET_ERR_FAIL;
			} finally {

				// Closes even when open or deleteFile throws.
				statsAccess.closeDatabase();
			}

		}
		return result;
	}
}
