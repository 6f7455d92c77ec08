package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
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
    public boolean onSelected(MenuDialogItem menuItem) {
        // Only this call runs; no picture action follows.
        activity.dismissPicDialog();
        return true;
    }
}
