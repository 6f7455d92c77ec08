package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;

/**
 * Row menu "streaming" of a search result: dismisses the context menu, then shows the item menu
 * (the quality choice) for the same current item.
 */
class StreamItemAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    StreamItemAction(SFLPTPFSSearchResultActivity activity)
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
