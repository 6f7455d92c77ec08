package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class JobHistoryGuidanceMenuListener implements MenuItem.OnMenuItemClickListener {
    final SFLJobHistoryActivity activity;

    JobHistoryGuidanceMenuListener(SFLJobHistoryActivity jobHistoryActivity) {
        activity = jobHistoryActivity;
    }

    /**
     * Handle click on guidance menu option.
     *
     * @param menuItem the item selected
     * @return true if handled
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = new Intent(activity, SFLGuidanceActivity.class);
        // SINGLE_TOP reuses the guidance screen if it is already on top instead of stacking
        // another copy. The click is always consumed.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        return true;
    }
}
