package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.RecordManager;

public class WaitSendDbManager extends RecordManager {

	/**
	 * Eagerly created single instance shared by all callers.
	 */
	private static WaitSendDbManager instance =  new WaitSendDbManager();

	/**
	 * Relative empty path until setDirectory succeeds.
	 */
	private File directory = new File("");

	public static WaitSendDbManager getInstance(){
		return instance;
	}

	private Object lock2 = new Object();

	/**
	 * Reports the next id to be assigned, not a count of stored records.
	 */
	public int size(){
		return nextId();
	}

	/**
	 * Rejects null or non-directory arguments and keeps the previous directory.
	 */
	public boolean setDirectory(File directory){
		boolean ret = false;
		if(directory != null && directory.isDirectory()){
			this.directory = directory;
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Each open uses the directory current at that moment, so set it before opening.
	 */
	@Override
	protected net.zenvalin.store.WaitSendDb openFixedFile() {
		return new WaitSendInfoDb(directory);
	}

	@Override
	protected net.zenvalin.store.WaitSendProgressDb openStatFile() {
		return new WaitSendProgressInfoDb(directory);
	}

}
