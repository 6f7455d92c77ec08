/*
 * Repeating scan loop posted on the activity's handler8. start schedules the first tick after 5
 * ms. Each tick reposts itself after 3000 ms while the activity is alive, not finishing, not
 * paused and at the SCAN stage. Once any of those conditions fails, the loop ends until start is
 * called again.
 */
package net.zenvalin.android.client.view;

class ScanScheduler implements Runnable {

	final SFLNearDevSendActivity activity;
	private boolean scheduled;
	private int tickCount;

	ScanScheduler(SFLNearDevSendActivity activity) {
		this.activity = activity;
		this.scheduled = false;
		this.tickCount = 0;
	}

	// Methods

	private void postSelf(long ms) { 
		if (!scheduled) { 
			scheduled = true;
			activity.handler8.postDelayed(this, ms);
		}
	}

	public void start() { 
		postSelf(5);
	}

	public void stop() { 
		if (scheduled) { 
			// Removing the pending callback and clearing scheduled together lets a later start
			// post again.
			activity.handler8.removeCallbacks(this);
			scheduled = false;
		}
	}

	// Runnable methods

	@Override
	public void run() {
		int tickIval = 8;
		scheduled = false;
		tickCount += 1;
		if (!activity.destroyed && !activity.isFinishing() && !activity.isPaused() && SendStep.SCAN == activity.stage) {
			// With Wi-Fi Direct in use, ticks 1, 9, 17 and so on (every eighth tick) discover
			// peers, and all other ticks run a Wi-Fi scan. At 3 s per tick, that is a peer search
			// about every 24 s.
			if (activity.useP2p && 1 == (tickCount % tickIval)) {
				activity.discoverPeers();
			} else {
				if (activity.connectStarted) {
					activity.dismissRequestDialog();
				}
				activity.startWifiScan();
			}
			long ms = 3000;
			postSelf(ms);
		}
	}
}
