/*
 * Reacts to the status filter spinner by storing the chosen filter and reloading the history from
 * the start. suppressSelection makes the next callback store the filter without reloading, and the
 * flag is cleared after every callback, so it covers a single selection event.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.AdapterView;

import app.archive.ResultCode;

class JobSpinnerListener implements AdapterView.OnItemSelectedListener {
	final SFLJobHistoryActivity activity;
	private boolean ignoreSelection;
	
	JobSpinnerListener(SFLJobHistoryActivity activity) {
		this.activity = activity;
		ignoreSelection = false;
	}

	public void suppressSelection() {
		ignoreSelection = true;
	}
	
	public void restoreSelection() {
		ignoreSelection = false;
	}
	
	@Override
	public void onItemSelected(AdapterView parent,View view,
		int position,long rowid) {
		// The position indexes statusFilters directly, so the spinner entries must line up with
		// that array; a null entry means no filter.
		ResultCode filter = SFLJobHistoryActivity.statusFilters[position];
		activity.selectedPosition = position;
		
		if(activity.filterSpinner==parent) {
			if(null!=filter && ResultCode.MRET_SUCCESS!=filter &&
				ResultCode.MRET_PENDING!=filter) {
				ResultCode canceled = ResultCode.MRET_ERR_CANCELED;
			}
		}
		else {
			if(null!=filter && ResultCode.MRET_SUCCESS!=filter &&
				ResultCode.MRET_PENDING!=filter) {
				ResultCode canceled = ResultCode.MRET_ERR_CANCELED;
			}
		}
		
		activity.filterStatus = filter;
		
		if(!ignoreSelection) {
			// savedFirstPosition = -1 makes JobListUpdater treat the coming load as fresh and jump
			// to the last row.
			activity.lastItemCount = 0;
			activity.savedFirstPosition = -1;
			
			if(null!=activity.historyAdapter) {
				// Old rows are cleared before the first 500 rows are requested, so stale rows are
				// not shown under the new filter.
				activity.historyAdapter.clearItems();
			}
			
			activity.startJobTask(0,500);
		}
		
		// The reset runs after every selection, so each suppressSelection call covers one callback
		// only.
		ignoreSelection = false;
	}
	
	@Override
	public void onNothingSelected(AdapterView parent) {
		
	}
}
