/*
 * Runnable that tells whichever adapter is on screen to redraw. It reads the activity's viewMode
 * to pick the grid view or the list view, takes that view's adapter and calls notifyDataSetChanged
 * on it.
 */
package net.zenvalin.android.client.view;

import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/** Refreshes the adapter of the grid or list view.
 * 
 */
class AdapterRefresher implements Runnable {
    final SFLBaseExplorerActivity activity;
    
    AdapterRefresher(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    @Override
    public void run() {
        ListAdapter adapter = null;
        if (ViewMode.MODE_GRID == activity.viewMode) {
            if (null != activity.gridView) {
                adapter = activity.gridView.getAdapter();
            }
        } else {
            if (null != activity.listView) {
                adapter = activity.listView.getAdapter();
            }
        }
        
        if (null != adapter) {
            // Only BaseAdapter has notifyDataSetChanged, so other ListAdapter types are left
            // untouched.
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            }
        }
    }
}
