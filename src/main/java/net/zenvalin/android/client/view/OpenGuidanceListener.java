/*
 * Menu item listener that opens SFLGuidanceActivity from the explorer activity with
 * FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top is reused rather than stacked, and
 * reports the click handled.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class OpenGuidanceListener implements MenuItem.OnMenuItemClickListener {
    final SFLBaseExplorerActivity activity;

    OpenGuidanceListener(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = new Intent(activity, SFLGuidanceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        return true;
    }
}
