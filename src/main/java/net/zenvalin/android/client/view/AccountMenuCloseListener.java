package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;

/**
 * Listener for the cancel menu item.
 */
class AccountMenuCloseListener implements MenuItemCallback {
    final SFLUserAccountSettingActivity activity;

    /**
     * Creates instance of AccountMenuCloseListener.
     * @param activity SFLUserAccountSettingActivity instance.
     */
    AccountMenuCloseListener(SFLUserAccountSettingActivity activity){
        this.activity = activity;
    }
    @Override
    public boolean onSelected(MenuItem2 menuItem) {
        // Only this call runs; no picture action follows.
        activity.dismissPicDialog();
        return true;
    }
}
