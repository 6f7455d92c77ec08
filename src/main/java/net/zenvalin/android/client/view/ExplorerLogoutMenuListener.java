/*
 * Menu item listener that asks the explorer activity to show its logout confirmation and returns
 * true, so the menu treats the click as handled.
 */
package net.zenvalin.android.client.view;

import android.view.MenuItem;

class ExplorerLogoutMenuListener implements MenuItem.OnMenuItemClickListener {
    final SFLBaseExplorerActivity activity;

    ExplorerLogoutMenuListener(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        activity.showLogoutConfirm();
        return true;
    }
}
