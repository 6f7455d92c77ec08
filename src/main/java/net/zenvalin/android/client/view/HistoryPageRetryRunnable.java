package net.zenvalin.android.client.view;

/**
 * Requests the last page of up to 50 entries again, keeping the saved list position.
 */
class HistoryPageRetryRunnable implements Runnable {

    final HistoryPageUpdateRunnable parent;

    /**
     *  Creates instance of HistoryPageRetryRunnable.
     * @param parent runnable that requested the reload.
     */
    HistoryPageRetryRunnable(HistoryPageUpdateRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {

        parent.activity.isTaskRunning = false;

        // E.g. total 120 gives offset 70, the start of the last 50 entries.
        int offset = parent.total - 50;
        int currentPos = parent.activity.savedListPosition;

        if( (null != parent.items) && (parent.items.size() > 0) ){
            // Counting resumes at the page's first entry, which is entry number start.
            parent.activity.startLoading(offset, 50, parent.start, SFLSubJobHistoryActivity.lowWord(((Long)parent.items.get(0)).longValue()));
        }else{
            parent.activity.startLoading(offset, 50, 0, 0);
        }
        // Restores the position read before startLoading ran.
        parent.activity.savedListPosition	= currentPos;
    }
}
