/*
 * Thread that runs the owner's task through ConnectionContext.runTask with count, 100 and 1.
 */
package net.zenvalin.android.client.common;

class StartThread extends Thread {
	final ConnectionContext owner;
	StartThread(ConnectionContext owner) {
		this.owner = owner;
	}

	public void run() {
		ConnectionContext.runTask(owner.task, owner.count, 100, 1);

	}

}
