/*
 * Runnable that turns off the lock activity's keys by calling setKeysEnabled(false) when it runs.
 */
package net.zenvalin.android.client.view;

class LockRetryRunnable implements Runnable {
	
	final SFLLockActivity activity;

	LockRetryRunnable(SFLLockActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() { 
		activity.setKeysEnabled(false);
	}
	
}
