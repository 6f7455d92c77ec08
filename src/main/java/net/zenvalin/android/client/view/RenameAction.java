package net.zenvalin.android.client.view;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

class RenameAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    RenameAction(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuDialogItem item2)
    {
        activity.dismissContextMenu();
        // The name is joined to an empty parent path (search results carry full paths). The
        // (short) 1 argument is passed through unchanged.
        activity.showAddBookmarkDialog(TextUtil.joinPath("", activity.currentItem.getName()), (short) 1);
        return true;
    }

}
