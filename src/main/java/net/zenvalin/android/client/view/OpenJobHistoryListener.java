/*
 * Menu item listener that opens SFLJobHistoryActivity with FLAG_ACTIVITY_SINGLE_TOP, so an
 * instance already on top is reused rather than stacked, and returns true to mark the click
 * handled.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class OpenJobHistoryListener implements MenuItem.OnMenuItemClickListener {
    final SFLBaseExplorerActivity activity;

    OpenJobHistoryListener(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = new Intent(activity, SFLJobHistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        return true;
    }
}
