/*
 * Task that checks whether the activity's current configuration is landscape and has the activity
 * resize its GIF text view to match.
 */
package net.zenvalin.android.client.view;

import android.content.res.Configuration;

class OrientationChangeRunnable implements Runnable
{

	final SFLNearDevReceiveActivity activity;
	OrientationChangeRunnable(SFLNearDevReceiveActivity a) {
		activity = a;
	}
	
	@Override
	public void run()
	{
		boolean isLand = (Configuration.ORIENTATION_LANDSCAPE == activity.getResources().getConfiguration().orientation);
		activity.resetGifTextViewSize(isLand);
	}
}
