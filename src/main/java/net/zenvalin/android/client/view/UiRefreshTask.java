package net.zenvalin.android.client.view;

/**
 * Runs showConnectingRequest on the UI thread.
 */
class UiRefreshTask implements Runnable { 
	
	final SendCallback owner;
	
	UiRefreshTask(SendCallback owner) { this.owner = owner; }

	@Override
	public void run() {
		owner.activity.showConnectingRequest();
	}
}
