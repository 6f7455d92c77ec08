package net.zenvalin.android.client.view;

// dismiss the request dialog of the activity
class ActivityRunnable implements Runnable {

	final SFLBaseActivity activity;

	ActivityRunnable(SFLBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Dialog work touches views, so run this on the main thread.
		this.activity.dismissRequestDialog();
	}
	
}
