/*
 * Runnable that smooth-scrolls the adapter activity's history list to a stored position; the
 * position starts at zero, and a negative position is ignored.
 */
package net.zenvalin.android.client.view;

class ScrollRunnable implements Runnable {
    final JobHistoryAdapter adapter;
    int scrollPosition;

    ScrollRunnable(JobHistoryAdapter jobHistoryAdapter) {
        adapter = jobHistoryAdapter;
        scrollPosition = 0;
    }

    public void setScrollPosition(int newPosition) {
        scrollPosition = newPosition;
    }

    @Override
    public void run() {
        if (0 <= scrollPosition) {
            adapter.activity.historyList.smoothScrollToPosition(scrollPosition);
        }
    }
}
