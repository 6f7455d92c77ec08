package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.service.SFLFileSvrService;

/**
 * The log-on screens' stop poller for the file service, like ServiceStopPoller on the device
 * list: unbinds once, then polls every 800 ms; after 15 s it calls stopService on each poll until
 * the service is gone, then dismisses the request dialog.
 */
class ServiceStopPoller2 implements Runnable
{
	final SFLBaseLogOnActivity activity;
	private long startTime;
	private boolean unbound;

	ServiceStopPoller2(SFLBaseLogOnActivity _activity)
	{
		activity = _activity;
		startTime = 0;
		unbound = false;
	}

	/**
	 * Call this before the first post. With startTime still 0, the 15 s limit counts as passed at
	 * once.
	 */
	public void restart()
	{
		startTime = System.currentTimeMillis();
		unbound = false;
	}

	public void run()
	{
		if (unbound == false) {
			activity.unbindService(activity.fileServiceConnection);
			unbound = true;
		}
		if (MediaUtils.isServiceRunning(activity, SFLFileSvrService.class.getName())) {
			if (System.currentTimeMillis() - startTime > 15 * 1000)
				activity.stopService(activity.fileServiceIntent);
			activity.getHandler().postDelayed(this, 800);
		} else {
			activity.dismissRequestDialog();
		}
	}
}
