/*
 * Combines repeated refresh requests for the history list into a single delayed
 * notifyDataSetChanged. While a refresh is pending, further calls are ignored, so the delay counts
 * from the first request.
 */
package net.zenvalin.android.client.view;

class RefreshScheduler implements Runnable {
	final SFLJobHistoryActivity activity;
	private boolean scheduled;
	
	RefreshScheduler(SFLJobHistoryActivity activity) {
		this.activity = activity;
		scheduled = false;
	}
	
	public void scheduleRefresh(long delayed) {
		if(!scheduled) {
			scheduled = true;
			activity.getHandler().postDelayed(this, delayed);
		}
	}
	
	@Override
	public void run() {
		// The flag is cleared before the refresh runs, so a request made after this point
		// schedules a new refresh.
		scheduled = false;
		activity.historyAdapter.notifyDataSetChanged();
	}
}
