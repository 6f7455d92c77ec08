package net.zenvalin.android.client.common;

import android.content.Context;
import android.os.Handler;

import app.archive.ResultCode;

/**
 * a task run in the background, with a running flag
 *
 */
public abstract class BackgroundTask {

	/**
	 * Starts false and is changed here only by start and stop.
	 */
	private boolean running = false;

	/**
	 * runs the task
	 * 
	 * @param messageHandler
	 * @param appContext
	 * @param progressHandler
	 * @return
	 */
	public abstract boolean execute(Handler messageHandler, Context appContext, Runnable progressHandler);
	
	/**
	 * Subclasses decide what counts as ready.
	 */
	public abstract boolean isReady();
	
	
	public abstract ResultCode getJob();

	
	public void stop()
	{
		running = false;
	}
	
	public void start()
	{
		running = true;
	}

	public boolean isRunning()
	{
		return running;
	}
	
}
