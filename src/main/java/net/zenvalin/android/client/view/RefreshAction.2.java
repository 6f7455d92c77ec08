package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;

/**
 * Dismisses the context menu, then shows the item menu again for the same current item.
 */
class RefreshAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    RefreshAction(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public boolean onSelected(MenuItem2 item)
    {
        activity.getResources();
        activity.dismissContextMenu();
        activity.showItemMenu(activity.currentItem);
        return true;
    }
}
