/*
 * Opens the login screen as the only activity, using CLEAR_TASK with NEW_TASK to drop every screen
 * that was on the back stack.
 */
package net.zenvalin.android.client.view;

import android.app.Activity;
import android.content.Intent;

class LaunchLoginRedirect implements Runnable {
	final Activity activity;
	LaunchLoginRedirect(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Intent intent=new Intent(activity,SFLLoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
			Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
