package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

/**
 * Listener for upload image menu item.
 */
class AccountMenuOptionThreeListener implements MenuItemCallback {
    final SFLUserAccountSettingActivity activity;

    /**
     * Creates instance of AccountMenuOptionThreeListener.
     * @param activity SFLUserAccountSettingActivity instance.
     */
    AccountMenuOptionThreeListener(SFLUserAccountSettingActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuDialogItem menuItem) {
        // The picture menu is closed before the upload.
        activity.dismissPicDialog();
        activity.uploadPicture();
        return true;
    }
}
