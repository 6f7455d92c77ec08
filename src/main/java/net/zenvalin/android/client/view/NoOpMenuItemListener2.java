package net.zenvalin.android.client.view;

import android.view.MenuItem;

class NoOpMenuItemListener2 implements MenuItem.OnMenuItemClickListener {
    final SFLNearDevSendActivity activity;

    NoOpMenuItemListener2(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public boolean onMenuItemClick(MenuItem menuitem) {
        // Reports the click as handled without doing anything.
        return true;
    }
}
