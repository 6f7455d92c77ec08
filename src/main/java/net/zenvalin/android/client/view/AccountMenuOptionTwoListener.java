package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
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
    public boolean onSelected(MenuDialogItem menuItem) {
        // The picture menu is closed before the camera capture.
        activity.dismissPicDialog();
        activity.startCameraCapture();
        return true;
    }
}
