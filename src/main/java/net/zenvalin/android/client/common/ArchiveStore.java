package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import java.io.File;
import net.zenvalin.store.StoreBase;
import net.zenvalin.store.SubtaskDatabase;
import net.zenvalin.store.TaskDatabase;
import net.zenvalin.store.TaskIdStore;

/**
 * Store that keeps its files in a single directory
 */
public class ArchiveStore extends StoreBase {
	/**
	 * All callers share this one instance, so the directory set on it applies to every store it
	 * creates.
	 */
	private static ArchiveStore INSTANCE = new ArchiveStore();
	
	/**
	 * Placeholder until setDirectory succeeds; isOpen reports false as long as directorySet is
	 * false.
	 */
	private File directory = new File("");
	private boolean directorySet = false;
	
	public static ArchiveStore getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Sets the target directory for all Store files
	 * @param dir Directory. Must be an existing directory
	 * @return true for success
	 */
	public boolean setDirectory(File dir) {
		boolean ret = true;
		if ((dir == null) || (! dir.isDirectory()))
			ret = false;
		else {
			// Only modify members if everything is OK. Setting directory
			// should work or leave the directory unset.
			directory = dir;
			// The flag is set only together with a valid directory, so a failed call leaves an
			// earlier directory in use.
			directorySet = true;	
		}
		return ret;
	}
	
	/**
	 * Checks if the store files directory is set
	 * @return true if the directory is set
	 */
	@Override
	public boolean isOpen() {
		return (directorySet);
	}
	
	@Override
	protected SubtaskDatabase createLongAccess(int createOptions) {
		// Each call builds a new store over the current directory; createOptions has no effect
		// here.
		return new TempSubTaskStore(directory);
	}
	
	@Override
	protected TaskDatabase createShortAccess() {
		return new TempTaskStore(directory);
	}
	
	@Override
	protected TaskDatabase openPageStore() {
		// Not used
		return null;
	}
	
	@Override
	protected TaskDatabase openBackupStore() {
		// Not used
		return null;
	}

	@Override
	protected TaskIdStore openPageIndex() {
		// Not used
		return null;
	}
	
	@Override
	protected TaskIdStore openBackupIndex() {
		// Not used
		return null;
	}

	/**
	 * Initializes and checks the store: opens it, reads its status
	 * and closes it again.
	 * @return Return code: MRET_SUCCESS if OK, MRET_ERR_FAIL on failure
	 */
	@Override
	public ResultCode initialize() {
		ResultCode ret = ResultCode.MRET_SUCCESS;

		// Open Store
		SubtaskDatabase shortHandle = createLongAccess(0);
		// The finally block closes the handle whether open or deleteFile failed.
		try {
			shortHandle.open();
			shortHandle.deleteFile();
		} 
		catch (Exception fail) {
			// Fail
			ret = ResultCode.MRET_ERR_FAIL;
		}
		finally {
			// Cleanup
			shortHandle.closeDatabase();
		}
		
		return ret;
	}
}
