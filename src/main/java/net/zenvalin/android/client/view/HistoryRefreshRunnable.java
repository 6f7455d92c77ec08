/*
 * Runnable that asks the activity's filter selection listener to restore its selection, and does
 * nothing while that listener is null.
 */
package net.zenvalin.android.client.view;

class HistoryRefreshRunnable implements Runnable {
    final SFLJobHistoryActivity activity;

    HistoryRefreshRunnable(SFLJobHistoryActivity jobHistoryActivity) {
        activity = jobHistoryActivity;
    }

    @Override
    public void run() {
        if (null != activity.filterSelectedListener) {
            activity.filterSelectedListener.restoreSelection();
        }
    }
}
