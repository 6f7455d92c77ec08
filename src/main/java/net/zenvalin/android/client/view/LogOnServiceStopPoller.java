package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.service.SFLFileSvrService;

/**
 * The log-on screens' stop poller for the file service, like ServiceStopPoller on the device
 * list: unbinds once, then polls every 800 ms; from 15 s after the first run it calls stopService
 * on each poll until the service is gone, then dismisses the request dialog.
 */
class LogOnServiceStopPoller implements Runnable
{
	final SFLBaseLogOnActivity activity;
	private long startTime;
	private boolean unbound;

	LogOnServiceStopPoller(SFLBaseLogOnActivity _activity)
	{
		activity = _activity;
		startTime = 0;
		unbound = false;
	}

	public void run()
	{
		// The first run starts the 15 s window.
		if (unbound == false) {
			startTime = System.currentTimeMillis();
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
