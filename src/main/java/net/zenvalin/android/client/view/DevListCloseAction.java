/*
 * Menu action that closes the device dialog and then the bookmark dialog, and always reports the
 * selection as handled by returning true.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

class DevListCloseAction implements MenuItemCallback {

    final SFLUserDevListActivity activity;

    DevListCloseAction(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuDialogItem item) {

        activity.dismissDeviceDialog();
        activity.dismissBookmarkDialog();

        return true;
    }


}
