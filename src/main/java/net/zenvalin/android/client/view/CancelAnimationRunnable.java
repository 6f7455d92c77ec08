package net.zenvalin.android.client.view;

// cancel the exit toast of the activity
class CancelAnimationRunnable implements Runnable {

	final SFLUserDevListActivity activity;

	CancelAnimationRunnable(SFLUserDevListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		
		// force cancel if the exit toast is still shown
		if (this.activity.exitToast != null) {
			// The null check covers the case where no exit toast exists.
			this.activity.exitToast.setDuration(-1);
			this.activity.exitToast.cancel();
		}
	
	}
	
}
