/*
 * Menu item handler that asks the sub-job history activity to show its logout confirmation, and
 * returns true so the click counts as handled.
 */
package net.zenvalin.android.client.view;

import android.view.MenuItem;

class SubJobHistoryLogoutMenuListener implements MenuItem.OnMenuItemClickListener {
  final SFLSubJobHistoryActivity activity;

  SubJobHistoryLogoutMenuListener(SFLSubJobHistoryActivity parent) {
    activity = parent;
    return;
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    activity.showLogoutConfirm();
    return true;
  }
}
