/*
 * Thread that runs the owner's task through ConnectionContext.runTask, passing the seconds value
 * given at construction and 0.
 */
package net.zenvalin.android.client.common;

class TimedThread extends Thread {
	final private int timeout;
	final ConnectionContext owner;

	TimedThread(ConnectionContext context, int seconds) {
		this.owner = context;
		this.timeout = seconds;
	}

	public void run() {
		ConnectionContext.runTask(owner.task, owner.count, timeout, 0);
	}
}
