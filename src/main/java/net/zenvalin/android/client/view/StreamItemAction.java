package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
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
    public boolean onSelected(MenuDialogItem item)
    {
        activity.getResources();
        activity.dismissContextMenu();
        activity.showItemMenu(activity.currentItem);
        return true;
    }
}
