/*
 * Singleton store manager whose openStore builds a FileInfoDatabase over the current directory.
 */
package net.zenvalin.android.client.common;

import java.io.File;

public class FileInfoDatabaseManager extends net.zenvalin.store.KeyValueStore {
	
	private static FileInfoDatabaseManager instance = new FileInfoDatabaseManager();
	
	private File directory = new File("");
	
	public static FileInfoDatabaseManager getInstance() {
		return instance;
	}
	
	/**
	 * Only an existing directory replaces the default File(""); any other argument returns false
	 * and keeps the old value.
	 */
	public boolean setDirectory(File dataDirectory) {
		if(dataDirectory != null && dataDirectory.isDirectory()) {
			directory = dataDirectory;
			return true;
		}
		
		return false;
	}
	
	@Override
	protected net.zenvalin.store.KeyValueDb openStore() {
		return new FileInfoDatabase(directory);
	}
	
}
