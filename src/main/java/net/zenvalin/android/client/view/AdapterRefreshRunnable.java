/*
 * Runnable that tells the explorer activity's active adapter that its data changed. It uses the
 * grid view's adapter when the view mode is MODE_GRID and the list view's adapter for any other
 * mode. Nothing happens when the chosen view is null, when it has no adapter, or when the adapter
 * is not a BaseAdapter, because notifyDataSetChanged is only reached through BaseAdapter.
 */
package net.zenvalin.android.client.view;

import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/** notify view data changed worker */
class AdapterRefreshRunnable implements Runnable {
    final SFLBaseExplorerActivity activity;

    AdapterRefreshRunnable(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (ViewMode.MODE_GRID == ((SFLBaseExplorerActivity) activity).viewMode) {
            if (((SFLBaseExplorerActivity) activity).gridView != null) {
                ListAdapter adapter = ((SFLBaseExplorerActivity) activity).gridView.getAdapter();
                if (adapter != null && adapter instanceof BaseAdapter) {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                }
            }
        } else {
            if (((SFLBaseExplorerActivity) activity).listView != null) {
                ListAdapter adapter = ((SFLBaseExplorerActivity) activity).listView.getAdapter();
                if (adapter != null && adapter instanceof BaseAdapter) {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                }
            }
        }
    }
}
