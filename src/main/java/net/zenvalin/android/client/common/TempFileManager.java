/*
 * A singleton that sizes, names and deletes files named with the TMP_ prefix in a given directory.
 * Cleanup runs directly or on a daemon CleanupThread from startCleanupAsync; the cleaning flag has
 * its own lock, so isCleaning never waits on a running cleanup.
 */
package net.zenvalin.android.client.common;

import app.archive.TextUtil;

import java.io.File;

public class TempFileManager {
	private static TempFileManager instance = new TempFileManager();

	private TempFileManager() {

	}
	public static TempFileManager getInstance() {
		return instance;
	}

	public long getTempFilesSize(File instanceDir) {
		long total =0;
		if( instanceDir != null && instanceDir.isDirectory() ){
			for( File f: instanceDir.listFiles() ){
				if( !f.isDirectory() &&  f.getName().startsWith("TMP_") ) total += f.length();
			}
		}
		return total;
	}

	public String buildTempFileName(String srcName, String suffix, String path, long size) {
		// Source name with every dot removed, then path, size and suffix, so every name built here
		// matches the TMP_ checks.
		return "TMP_"
				+ TextUtil.nonNullOrDefault(srcName, "", true).replace(".", "")
				+ TextUtil.defaultIfEmpty(path, String.valueOf(System.currentTimeMillis()))
				+ String.valueOf(size)
				+ TextUtil.nonNullOrDefault(suffix, "", true);
	}

	public boolean startCleanupAsync(final File instanceDir, final long fileLife) {
		if( isCleaning() ) {
			return false;
		}else{
			Thread cleanupThread = new CleanupThread(TempFileManager.this, instanceDir, fileLife);
			cleanupThread.setDaemon(true);
			cleanupThread.start();
		}
		return true;
	}

	private Object lock = new Object();
	private boolean cleaning = false;

	/**
	 * wipe out old temporary files
	 *
	 * @param instanceDir client instance
	 * @param fileLife file max age
	 */
	public synchronized void cleanOldTempFiles(File instanceDir,long fileLife) {
		if( instanceDir != null && instanceDir.isDirectory() ){
			synchronized(lock){ cleaning = true; }
			try{
				long now = System.currentTimeMillis();
				for(File f: instanceDir.listFiles()){
					if( !f.isDirectory() &&  f.getName().startsWith("TMP_") ){
						// With fileLife 3600000, a file modified two hours ago gives lastModified
						// + 3600000 <= now and is deleted.
						if( (f.lastModified()+fileLife) <= now ){
							f.delete();
						}
					}
				}
			} catch( Exception ex) {

			} finally {
				// Reset in finally so that a failed pass still lets later cleanups start.
				synchronized(lock){ cleaning = false; }
			}
		}
	}

	public boolean isCleaning() {
		synchronized(lock){ return cleaning; }
	}
}
