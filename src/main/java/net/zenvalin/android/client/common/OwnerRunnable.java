/*
 * Adapts a ConnectionContext to Runnable so that its execute() runs on whatever thread calls
 * run().
 */
package net.zenvalin.android.client.common;

class OwnerRunnable implements Runnable {
	final ConnectionContext owner;
	
	OwnerRunnable(ConnectionContext owner) {
		this.owner = owner;
	}
	public void run() {
		owner.execute();
	}
}
