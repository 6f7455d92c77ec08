/*
 * Applies a loaded window of history ids to the list adapter on the UI thread and restores the
 * scroll position. A negative savedFirstPosition marks a fresh load, which scrolls to the last
 * row; if that row falls outside the loaded window of a long list, it first reloads the last 500
 * rows.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import java.util.List;

class JobListUpdater implements Runnable {
	final SFLJobHistoryActivity activity;
	private int start;
	private int count;
	int total;
	private List items;
	JobListUpdater(SFLJobHistoryActivity activity,int start,int count,
		int total,List items) {
		this.activity = activity;
		this.start = 0;
		this.count = 0;
		this.total = 0;
		this.items = null;
		
		this.start = start;
		this.count = count;
		this.total = total;
		this.items = items;
	}
	
	@Override
	public void run() {
		// On a fresh load, the target is the last row, or row 0 when there are no tasks.
		if(activity.savedFirstPosition < 0) {
			if(total<=0) {
				activity.savedFirstPosition = 0;
			}
			else {
				activity.savedFirstPosition = total - 1;
			}
			
			// For example, total=1200, start=0, count=500 gives a target of 1199 ≥ 500, so the
			// window ending at the last row is loaded instead. Returning early leaves busy set and
			// skips the adapter update.
			if(total>500 && activity.
				savedFirstPosition>=start+count) {
				activity.getHandler().post(new
					ScrollToTopRunnable(this));
				return;
			}
		}
		
		activity.historyAdapter.updateItems(start,count,total,items,true);
		// The reference is dropped once the adapter has the items.
		items = null;
		
		// Clamp the saved position to 0..total-1. An empty list gives -1 here, then 0.
		if(activity.savedFirstPosition >= total) {
			activity.savedFirstPosition = total - 1;
		}
		if(activity.savedFirstPosition < 0) {
			activity.savedFirstPosition = 0;
		}
		
		activity.dismissRequestDialog();
		// Clearing busy here marks the load begun by JobSpinnerListener or TaskRemovedNotifier as
		// done.
		activity.busy = false;
		activity.historyList.setSelection(activity.savedFirstPosition);
		
		if(total>0) {
			activity.noResultView.setVisibility(View.GONE);
		}
		else {
			activity.noResultView.setVisibility(View.VISIBLE);
		}
	}
}
