package net.zenvalin.android.client.view;

import android.app.Activity;

/**
 * Closes the activity it was made for, when posted on a handler.
 */
class FinishActivityTask implements Runnable {
	final Activity activity;

	FinishActivityTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
