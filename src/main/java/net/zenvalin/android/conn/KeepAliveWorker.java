/*
 * Runs one SessionKeeper thread for the manager and tracks its lifecycle through the running and
 * closeRequested flags under lock. start does nothing while running is set.
 */
package net.zenvalin.android.conn;

import net.zenvalin.store.PortMapper;

public class KeepAliveWorker
{
	
	final ConnectionManager owner;

	Object lock = new Object();
	int retryCount = 0;
	int errorCount = 0;
	long lastPingTime = 0;
	long lastReadTime = 0;
	PortMapper buffer = new PortMapper();
	boolean closeRequested = false;
	boolean running = false;
	Thread thread = null;
	Object waitLock = new Object();
	
	protected KeepAliveWorker( ConnectionManager manager )
	{
		owner = manager;
	}
	
	/**
	 * Blocks until both flags are clear, which needs another thread to clear them and notify
	 * waitLock.
	 */
	public void waitForWorker()
	{
		while(true) {
			synchronized(waitLock) {
				synchronized(lock) {
					if (!running && !closeRequested) break;
				}
				try {
					waitLock.wait();
				} catch( Exception ex ) {
					
				}
			}
		}
	}

	public void start()
	{
		Thread t;
		synchronized(lock) {
			if (running) return;
			running = true;
			thread = t = new Thread( new SessionKeeper(this ));
		}

		t.setDaemon(false);
		t.start();
	}
	
	public void stop()
	{
		Thread temp = null;
		synchronized(lock) {
			if (running ) {
				// stop leaves running set and only requests closing; it clears the thread
				// reference and interrupts the thread.
				closeRequested = true;
			}
			temp = thread;
			thread = null;
		}
		if (null != temp) temp.interrupt();
	}

}
