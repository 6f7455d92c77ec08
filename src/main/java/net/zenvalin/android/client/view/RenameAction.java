package net.zenvalin.android.client.view;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.response.DirectoryEntryResponse;

class RenameAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    RenameAction(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onSelected(MenuItem2 item2)
    {
        // Items that are not DirectoryEntryResponse use position 0.
        int pos = 0;
        if (activity.currentItem instanceof DirectoryEntryResponse)
        {
            DirectoryEntryResponse entry = (DirectoryEntryResponse) activity.currentItem;
            pos = entry.getPosition();
        }
        activity.dismissContextMenu();
        // The name is joined to an empty parent path. The (short) 1 argument is passed through
        // unchanged.
        activity.renameEntry(TextUtil.joinPath("", activity.currentItem.getName()), (short) 1, pos);
        return true;
    }

}
