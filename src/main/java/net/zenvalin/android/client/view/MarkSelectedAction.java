/*
 * Menu callback that removes the stored location at the selected entry's position and, when that
 * succeeds, resets the entry's position to 0. Only DirectoryEntryResponse items carry a position,
 * so any other item is treated as position 0.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.response.DirectoryEntryResponse;

class MarkSelectedAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    MarkSelectedAction(SFLPTPFSSearchResultActivity act)
    {
        this.activity = act;
    }

    @Override
    public boolean onSelected(MenuDialogItem item2)
    {
        activity.dismissContextMenu();

        // Stays 0 unless the current item is a DirectoryEntryResponse, so delete is then called
        // with position 0.
        int pos = 0;
        if (activity.currentItem instanceof DirectoryEntryResponse)
        {
            DirectoryEntryResponse entry = (DirectoryEntryResponse) activity.currentItem;
            pos = entry.getPosition();
        }
        // The entry's position is cleared only on MRET_SUCCESS. On any other result it keeps its
        // old value, so the item still points at the slot that could not be removed.
        if (ResultCode.MRET_SUCCESS == StorageLocations.getInstance().delete(pos))
        {
            if (activity.currentItem instanceof DirectoryEntryResponse)
            {
                DirectoryEntryResponse entry = (DirectoryEntryResponse) activity.currentItem;
                entry.setPosition(0);
            }
        }
        return true;
    }

}
