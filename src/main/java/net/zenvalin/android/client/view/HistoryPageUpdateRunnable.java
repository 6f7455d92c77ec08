package net.zenvalin.android.client.view;

import android.view.View;

import java.util.List;

/**
 * Updates history screen after fetching history page details.
 */
class HistoryPageUpdateRunnable implements Runnable {
    final SFLSubJobHistoryActivity activity;
    int start = 0;
    private int count = 0;
    int total = 0;
    List items = null;

    /**
     * Creates instance of HistoryPageUpdateRunnable.
     * @param activity SFLSubJobHistoryActivity instance.
     * @param start index of the first loaded entry.
     * @param count number of loaded entries.
     * @param total total number of entries.
     * @param items loaded entries.
     */
    HistoryPageUpdateRunnable(SFLSubJobHistoryActivity activity, int start, int count, int total, List items){
        this.activity = activity;
        this.start = start;
        this.count = count;
        this.total = total;
        this.items = items;

    }
    @Override
    public void run() {

        // A negative saved position (the first load) targets the last entry, or 0 with none.
        if( activity.savedListPosition < 0 ){
            activity.savedListPosition	= (total > 0) ? total - 1 : 0;
            //check if there is missing content
            if( (total > 50) && (activity.savedListPosition > start + count) ){
                //request the last page again
                activity.getHandler().post(new HistoryPageRetryRunnable(this));
                return;
            }
        }

        if( null != activity.historyAdapter ){
            activity.historyAdapter.addItems(start, count, total, items, true);
        }
        // The retry path returns before this line, so HistoryPageRetryRunnable still sees the
        // items.
        items = null;
        // Clamps the position into 0..total-1. With total 0, the first clamp gives -1 and the next
        // one brings it back to 0.
        if( activity.savedListPosition >= total )
            activity.savedListPosition = total - 1;
        if( activity.savedListPosition < 0 )
            activity.savedListPosition = 0;

        activity.dismissRequestDialog();
        // Cleared only after the page has been handed to the adapter.
        activity.isTaskRunning = false;
        activity.historyList.setSelection(activity.savedListPosition);
        // The empty view is shown only when there are no entries at all.
        if( total > 0 ){
            activity.noResultView.setVisibility(View.GONE);
        }else{
            activity.noResultView.setVisibility(View.VISIBLE);
        }
    }
}
