/*
 * Menu action that closes the bookmark dialog and opens the bookmark editor for the favorite id at
 * the activity's selected position; nothing is removed from any list here.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

class RemoveItemAction implements MenuItemCallback {

    final SFLUserDevListActivity activity;

    RemoveItemAction(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        activity.dismissBookmarkDialog();
        boolean success = false;
        int pos = activity.selectedPosition;
        List favs = activity.deviceListAdapter.favoriteIds;
        // False is returned when the favorites list is null, the position is past its end, or the
        // id is zero or less.
        if (null != favs && pos<favs.size()) {
            Integer bm = (Integer)favs.get(pos);
            if (bm <=0) return success;

            // allow user to modify bookmark entry
            activity.showBookmarkEditor(bm);
            success = true;
        }

        return success;
    }
}
