/*
 * Singleton manager whose createStore opens a FileOwnerInfoDatabase in the directory last accepted
 * by setDirectory.
 */
package net.zenvalin.android.client.common;

import java.io.File;

public class FileOwnerInfoDatabaseManager extends net.zenvalin.store.FileOwnerManager {
	
	private static FileOwnerInfoDatabaseManager instance = new FileOwnerInfoDatabaseManager();
	
	/**
	 * Stays File("") until setDirectory receives an existing directory; null or non-directory
	 * arguments return false and change nothing.
	 */
	private File directory = new File("");
	
	public static FileOwnerInfoDatabaseManager getInstance() {
		return instance;
	}
	
	public boolean setDirectory(File dataDirectory) {
		if(dataDirectory != null && dataDirectory.isDirectory()) {
			directory = dataDirectory;
			return true;
		}
		
		return false;
	}
	
	@Override
	protected net.zenvalin.store.FileOwnerStore createStore() {
		return new FileOwnerInfoDatabase(directory);
	}
	
}
