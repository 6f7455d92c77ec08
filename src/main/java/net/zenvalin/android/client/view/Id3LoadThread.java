/*
 * Background worker that loads ID3 tags one file at a time. submitPath puts a path into a single
 * slot and wakes the thread; a newer path overwrites one not yet taken, so only the latest request
 * is loaded. Each result is stored with its path, and reloadTask is posted on the activity handler
 * so the UI thread can fetch the result with takeResult. quit sets the stop flag and wakes the
 * thread with an empty path so run returns.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import net.zenvalin.android.client.common.ProxyUrlManager;

class Id3LoadThread extends Thread {
	private Object								resultLock						= new Object();
	private Object								pathLock						= new Object();
	private com.mpatric.mp3agic.Mp3File							loadedTag						= null;
	private String								loadedPath						= "";
	String										pendingPath						= null;
	boolean										stopped							= false;
	final SFLMusicPlayerActivity				activity;
	
	Id3LoadThread(SFLMusicPlayerActivity a)
	{
		super();
		activity = a;
	}

	private void setResult(com.mpatric.mp3agic.Mp3File tag, String path)
	{
		synchronized (resultLock) {
			loadedTag = tag;
			loadedPath = path;
		}
	}
	
	private String waitForPath() 
	{
		synchronized (pathLock) {
			// The loop guards against spurious wakeups; an empty string still counts as a request.
			while (null == pendingPath) {
				try {
					pathLock.wait();
				} catch (Exception e) {}
			}
			String path = pendingPath;
			pendingPath = null;
			return path;
		}
	}

	/**
	 * Hands over the last result once: both fields are cleared, so a second call returns null and
	 * leaves pathOut empty.
	 */
	public com.mpatric.mp3agic.Mp3File takeResult(StringBuffer pathOut)
	{
		synchronized (resultLock) {
			com.mpatric.mp3agic.Mp3File rv = loadedTag;
			loadedTag = null;
			if (null != pathOut) {
				pathOut.delete(0, pathOut.length());
				if (null != loadedPath)
					pathOut.append(loadedPath);
			}
			loadedPath = null;
			return rv;
		}
	}
	
	public void quit()
	{
		stopped = true;
		submitPath("");
	}

	public void submitPath(String path)
	{
		synchronized (pathLock) {
			pendingPath = path;
			pathLock.notify();
		}
	}

	@Override
	public void run()
	{
		while (true) {
			try {
				while (true) {
					String path = waitForPath();
					if (stopped) {
						loadedTag = null;
						return;
					}
					if ((null == path) || path.isEmpty())
						continue;
					// A non-empty quality parameter marks a streamed item, whose tag is read from
					// a side file named quality + ".id3" instead of from the path.
					String quality = ProxyUrlManager.extractQualityParam(path);
					String loadPath = path;
					if ((null != quality) && !quality.isEmpty()) {
						File idsFile = ProxyUrlManager.getInstance().resolveFile(quality + ".id3");
						loadPath = idsFile.getAbsolutePath();
					}
					com.mpatric.mp3agic.Mp3File tag = null;
					try {
						tag = new com.mpatric.mp3agic.Mp3File(loadPath);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					// The submitted path, not loadPath, is stored so callers can match it against
					// playlist paths.
					setResult(tag, path);
					// Removing before posting keeps at most one reload queued.
					activity.handler.removeCallbacks(activity.reloadTask);
					activity.handler.post(activity.reloadTask);
				}
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}
}
