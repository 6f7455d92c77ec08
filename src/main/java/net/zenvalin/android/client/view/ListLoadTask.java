/*
 * UI-thread step that applies a fetched slice of the message list to the activity. It picks an
 * initial scroll position, may hand off to a ListReloadTask for large lists, then feeds the
 * adapter, clamps the selection and toggles the empty view. The activity's firstVisiblePos is
 * shared state, and a negative value means no position has been chosen yet.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import java.util.List;

class ListLoadTask implements Runnable {

    private int start = 0;
    private int count = 0;
    int total = 0;
    private List items = null;
    final SFLRecvMsgListActivity activity;

    ListLoadTask(SFLRecvMsgListActivity parent, int s, int c, int t, List l) {
        activity = parent;
        start = s;
        count = c;
        total = t;
        items = l;
    }

    @Override
    public void run() {

        do {
            // Only the first load, when firstVisiblePos is still negative, chooses a position: the
            // last item, or 0 for an empty list.
            if (activity.firstVisiblePos >= 0) {
                break;
            }

            if (total <= 0) {
                activity.firstVisiblePos = 0;
            } else {
                activity.firstVisiblePos = total - 1;
            }

            // Large list whose last item lies beyond the loaded range: load the last 500 items instead.
            if (total > 500 && activity.firstVisiblePos > start + count) {
                // reload
                activity.getHandler().post(new ListReloadTask(this));
                // Example: total 800 with start 0 and count 300 gives 799 > 300, so this slice is
                // dropped and the dialog and adapter are left as they are.
                return;
            }
        } while (false);

        activity.dismissRequestDialog();

        activity.adapter.updateData(start, count, total, items, true);
        items = null;

        do // to calculate first visible position.
        {
            // Clamps into 0..total-1. With total 0 this sets -1, and the next check lifts it to 0.
            if (activity.firstVisiblePos >= total) {
                activity.firstVisiblePos = total - 1;
            }

            if (activity.firstVisiblePos < 0) {
                activity.firstVisiblePos = 0;
            }

            activity.busy = false;
            activity.historyList.setSelection(activity.firstVisiblePos);

            if ( total > 0 ) {
                activity.emptyView.setVisibility(View.GONE);
            } else {
                activity.emptyView.setVisibility(View.VISIBLE);
            }
        } while (false);
    }
}
