/*
 * Runs TempFileManager.cleanOldTempFiles once, on its own thread, with the directory and maximum
 * age given to the constructor.
 */
package net.zenvalin.android.client.common;

import java.io.File;

class CleanupThread extends Thread{
	final TempFileManager manager;
	private File directory = null;
	private long maxAge = 0;


	CleanupThread(TempFileManager manager, File directory, long maxAge) {
		super();
		this.manager = manager;
		this.directory = directory;
		this.maxAge = maxAge;
	}

	@Override
	public void run() {
		manager.cleanOldTempFiles(directory, maxAge);
	}
}
