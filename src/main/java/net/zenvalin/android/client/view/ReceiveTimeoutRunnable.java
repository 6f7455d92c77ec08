/*
 * UI task that has the callback's activity show its request dialog, passing 10000L.
 */
package net.zenvalin.android.client.view;

class ReceiveTimeoutRunnable implements Runnable {
	final ReceiveStateCallback callback;
	ReceiveTimeoutRunnable(ReceiveStateCallback cb) {
		callback = cb;
	}
	@Override
	public void run()
	{
		callback.activity.showRequestDialog(10000L);
	}
}
