/*
 * Menu item handler that opens SFLGuidanceActivity from the sub-job history screen with
 * FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top is reused, and returns true to mark the
 * click handled.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class SubJobHistoryGuidanceMenuListener implements MenuItem.OnMenuItemClickListener {
  final SFLSubJobHistoryActivity activity;

  SubJobHistoryGuidanceMenuListener(SFLSubJobHistoryActivity parent) {
    activity = parent;
    return;
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    Intent intent = new Intent(activity, SFLGuidanceActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    activity.startActivity(intent);
    return true;
  }
}
