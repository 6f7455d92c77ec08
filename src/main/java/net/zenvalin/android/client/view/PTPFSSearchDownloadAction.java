package net.zenvalin.android.client.view;

import android.content.res.Resources;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.clnt.R;

/**
 * Row menu "download" of a search result: checks the SD-card write permission of the download
 * folder, then downloads the current item.
 */
class PTPFSSearchDownloadAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;

    PTPFSSearchDownloadAction(SFLPTPFSSearchResultActivity activity)
    {
        this.activity = activity;
    }

    //------------------------------------------------------------------------------------------
    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        Resources res = activity.getResources();
        boolean hasHandled = false;
        // Without resources, no notification text is passed to the permission check.
        String notifyMsg = (res == null) ? null : res.getString(R.string.noti_external_perm_write);
        // A true result means permission is still pending. The menu then stays open and false is
        // returned, so the selection counts as unhandled.
        if (activity.checkExternalPermission(activity.getStoragePath(), notifyMsg)) {
            //
            //  Do nothing. Wait for a permission.
            //
        } else {
            //
            //  Yes! We have write access.
            //
            activity.downloadEntry(activity.currentItem);
            activity.dismissContextMenu();
            hasHandled = true;
        }
        return hasHandled;
    }
}
