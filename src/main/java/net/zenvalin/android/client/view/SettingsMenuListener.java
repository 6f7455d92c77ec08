package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

class SettingsMenuListener implements MenuItem.OnMenuItemClickListener {
    final SFLJobHistoryActivity activity;

    SettingsMenuListener(SFLJobHistoryActivity mainActivity) {
        activity = mainActivity;
    }

    /**
     * Handle clicks for the settings menu.
     *
     * @param menuItem the item selected
     * @return true if handled
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = new Intent(activity, SFLSettingActivity.class);
        // SINGLE_TOP reuses the settings screen if it is already on top instead of stacking
        // another copy. The click is always consumed.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        return true;
    }
}
