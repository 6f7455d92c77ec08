/*
 * Runnable that asks SFLLockActivity to redraw its passcode view whenever a handler runs it.
 */
package net.zenvalin.android.client.view;

class LockCheckRunnable implements Runnable {
	
	final SFLLockActivity activity;
	
	LockCheckRunnable(SFLLockActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() { 
		activity.updatePasscodeView();
	}
}
