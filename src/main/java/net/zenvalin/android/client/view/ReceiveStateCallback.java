/*
 * Cancel callback that reports the activity's pendingStop flag as the cancel state; clearCancel
 * does nothing.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

class ReceiveStateCallback implements CancelCallback
{
	final SFLNearDevReceiveActivity activity;
	ReceiveStateCallback(SFLNearDevReceiveActivity act)
	{
		activity = act;
	}
	
	@Override
	public boolean isCancelled3()
	{
		boolean ret = activity.pendingStop;
		// Each poll that finds the flag set posts another ReceiveTimeoutRunnable to the UI thread.
		if (ret)
			activity.runOnUiThread(new ReceiveTimeoutRunnable(this));
		return ret;
	}

	@Override
	public void clearCancel()
	{
	}
}
