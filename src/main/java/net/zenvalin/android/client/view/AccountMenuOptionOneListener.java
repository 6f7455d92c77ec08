package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

/**
 * Listener for choosing image from gallery menu item.
 */
class AccountMenuOptionOneListener implements MenuItemCallback {
    final SFLUserAccountSettingActivity activity;

    /**
     * Creates instance of AccountMenuOptionOneListener.
     * @param activity SFLUserAccountSettingActivity instance.
     */
    AccountMenuOptionOneListener(SFLUserAccountSettingActivity activity){
        this.activity = activity;
    }
    @Override
    public boolean onSelected(MenuDialogItem menuItem) {
        // The picture menu is closed before the gallery pick.
        activity.dismissPicDialog();
        activity.startGalleryPick();
        return true;
    }
}
