/*
 * Keeps the activity's task loader refreshing while any transfer request id is active. addActiveId
 * records a non-zero id and schedules a run on handler8 after 5 ms. Each run refreshes the loader
 * and reposts itself every 500 ms until the set is empty. removeActiveId drops the id and runs
 * once on the UI thread, where a failed removal forces one refresh even with nothing left active.
 */
package net.zenvalin.android.client.view;

import java.util.HashSet;
import java.util.Set;

public class PendingIdTracker implements Runnable {

	final SFLNearDevSendActivity activity;
	private boolean scheduled;
	private int tickCount;
	private boolean forceFlush;
	private Set activeIds;

	public PendingIdTracker(SFLNearDevSendActivity activity) {
		this.activity = activity;
		this.scheduled = false;
		this.tickCount = 0;
		this.forceFlush = false;
		this.activeIds = new HashSet();
	}

	// Methods

	private void postSelf(long ms) {
		// scheduled allows at most one pending post; run clears it before deciding whether to
		// repost.
		if (!scheduled) {
			scheduled = true;
			activity.handler8.postDelayed(this, ms);
		}
	}

	public void addActiveId(int id) {
		synchronized(activeIds) {
			if (id != 0) {
				activeIds.add(id);
			}
		}
		postSelf(5);
	}

	public void removeActiveId(int id, boolean success) {
		synchronized(activeIds) {
			// Only the latest removal counts: a success after a failure clears the forced refresh.
			this.forceFlush = !success;
			activeIds.remove(id);
		}
		activity.runOnUiThread(this);
	}

	// Runnable methods

	@Override
	public void run() {
		boolean empty = true;
		scheduled = false;
		tickCount += 1;
		synchronized(activeIds) { 
			int s = activeIds.size();
			if (s > 0) { 
				empty = false;
			}
		}
		if (forceFlush || !empty) {
			activity.taskLoader.refresh();
			if (!empty) {
				long ms = 500;
				postSelf(ms);
			}
		}
	}
}
