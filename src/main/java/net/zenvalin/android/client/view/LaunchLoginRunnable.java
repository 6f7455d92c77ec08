/*
 * Starts the login screen in a fresh task; CLEAR_TASK together with NEW_TASK removes all existing
 * screens, so pressing back cannot return to them.
 */
package net.zenvalin.android.client.view;

import android.app.Activity;
import android.content.Intent;

class LaunchLoginRunnable implements Runnable {
	final Activity activity;
	LaunchLoginRunnable(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Intent intentMain = new Intent(activity,SFLLoginActivity.class);
		
		intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
			Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intentMain);
	}
}
