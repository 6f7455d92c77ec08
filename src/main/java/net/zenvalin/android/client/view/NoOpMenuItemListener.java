/*
 * Menu click listener that consumes every click and does nothing else.
 */
package net.zenvalin.android.client.view;

import android.view.MenuItem;

class NoOpMenuItemListener implements MenuItem.OnMenuItemClickListener {
    final SFLNearDevReceiveActivity activity;

    NoOpMenuItemListener(SFLNearDevReceiveActivity _activity) {
        activity = _activity;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return true;
    }
}
