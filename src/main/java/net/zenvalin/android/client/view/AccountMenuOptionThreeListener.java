package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuItem2;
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
    public boolean onSelected(MenuItem2 menuItem) {
        // Called before the upload; its result is not used.
        activity.isAlbumArtEnabled();
        activity.uploadPicture();
        return true;
    }
}
