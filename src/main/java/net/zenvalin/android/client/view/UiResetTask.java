/*
 * Posted by the send callback to dismiss the activity's connecting dialog on the UI thread.
 */
package net.zenvalin.android.client.view;

class UiResetTask implements Runnable { 
	
	final SendCallback owner;
	
	UiResetTask(SendCallback owner) { this.owner = owner; }

	@Override
	public void run() { 
		owner.activity.dismissRequestDialog();
	}
}
