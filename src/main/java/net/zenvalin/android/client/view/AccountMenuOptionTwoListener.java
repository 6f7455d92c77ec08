package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;

/**
 * Listener for choosing image from camera menu item.
 */
class AccountMenuOptionTwoListener implements MenuItemCallback {
    final SFLUserAccountSettingActivity activity;

    /**
     * Creates instance of AccountMenuOptionTwoListener.
     * @param activity SFLUserAccountSettingActivity instance.
     */
    AccountMenuOptionTwoListener(SFLUserAccountSettingActivity activity){
        this.activity = activity;
    }
    @Override
    public boolean onSelected(MenuItem2 menuItem) {
        // The picture menu is closed before the camera capture.
        activity.dismissPicDialog();
        activity.startCameraCapture();
        return true;
    }
}
