package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.response.DirectoryEntryResponse;

/**
 * Row menu "delete bookmark" of a remote folder list: the entry's position is its bookmark record
 * id.
 */
class ResetFileAction implements MenuItemCallback
{
    final SFLPTPFSFileListActivity activity;

    ResetFileAction(SFLPTPFSFileListActivity act)
    {
        this.activity = act;
    }

    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        activity.dismissFileMenu();
        if (activity.mSelectedFile instanceof DirectoryEntryResponse)
        {
            DirectoryEntryResponse entry = (DirectoryEntryResponse) activity.mSelectedFile;
            // The position is reset only after the record is deleted; a failed delete keeps it.
            if (ResultCode.MRET_SUCCESS == StorageLocations.getInstance().delete(entry.getPosition()))
            {
                entry.setPosition(0);
                activity.refreshContentView();
            }
        }
        return true;
    }
}
