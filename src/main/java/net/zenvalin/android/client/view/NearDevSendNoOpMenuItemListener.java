/*
 * Menu handler that does nothing but return true, marking the click as consumed so no further
 * handling runs.
 */
package net.zenvalin.android.client.view;

import android.view.MenuItem;

class NearDevSendNoOpMenuItemListener implements MenuItem.OnMenuItemClickListener {
    final SFLNearDevSendActivity activity;

    NearDevSendNoOpMenuItemListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public boolean onMenuItemClick(MenuItem menuitem) {
        return true;
    }
}
