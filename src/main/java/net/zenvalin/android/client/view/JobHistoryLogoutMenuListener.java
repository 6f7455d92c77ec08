package net.zenvalin.android.client.view;

import android.view.MenuItem;

class JobHistoryLogoutMenuListener implements MenuItem.OnMenuItemClickListener {
    final SFLJobHistoryActivity activity;

    JobHistoryLogoutMenuListener(SFLJobHistoryActivity jobHistoryActivity) {
        activity = jobHistoryActivity;
    }

    /**
     * The main menu logout was clicked.
     *
     * @param menuItem the item selected
     * @return true if handled
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the confirmation is shown here; the click is always reported as handled.
        activity.showLogoutConfirm();
        return true;
    }

}
