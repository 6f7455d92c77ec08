/*
 * Polls on the activity's UI handler until the file server service stops. The first run unbinds
 * the activity's connection, later runs repeat every 800 ms, and the request dialog is dismissed
 * once the service is gone.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.service.SFLFileSvrService;

class ServiceStopPoller implements Runnable
{
	final SFLUserDevListActivity activity;
	private long startTime;
	private boolean unbound;
	ServiceStopPoller(SFLUserDevListActivity _activity)
	{
		activity = _activity;
		startTime = 0;
		unbound = false;
	}
	public void restart() { 
		startTime = System.currentTimeMillis();
		unbound = false;
	}
	public void run() 
	{
		if (unbound == false) {
			activity.unbindService(activity.fileSvrConn);
			unbound = true;
		}
		if (MediaUtils.isServiceRunning(activity, SFLFileSvrService.class.getName())) {
			// Fifteen seconds after restart() the service is stopped outright; if startTime is
			// still 0, this fires on the first run.
			if (System.currentTimeMillis() - startTime > 15 * 1000)
				activity.stopService(activity.fileSvrIntent);
			activity.uiHandler.postDelayed(this, 800);
		} else {
			activity.dismissRequestDialog();
		}
	}
}
