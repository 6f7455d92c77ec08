/*
 * Loads the last 500 rows of a long history for JobListUpdater and keeps the saved row position
 * across the reload.
 */
package net.zenvalin.android.client.view;

class ScrollToTopRunnable implements Runnable {
	final JobListUpdater owner;
	ScrollToTopRunnable(JobListUpdater owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// JobListUpdater returned before clearing busy, so it is cleared here. For example,
		// total=1200 gives startPos 700.
		owner.activity.busy = false;
		int startPos=owner.total-500;
		int backup = owner.activity.savedFirstPosition;
		owner.activity.startJobTask(startPos,500);
		// The saved position is put back after startJobTask, so the next updater pass skips the
		// jump check and selects that row.
		owner.activity.savedFirstPosition = backup;
	}
}
