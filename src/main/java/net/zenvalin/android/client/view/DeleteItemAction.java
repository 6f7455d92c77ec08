/*
 * Deletes the bookmark record behind the selected favorite. It closes the bookmark dialog, looks
 * up the id at the activity's selected position, and loads that record from StorageLocations. It
 * deletes the record only when the load succeeds and the record's high flags are nonzero.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.store.FileInfo;

class DeleteItemAction implements MenuItemCallback {

    final SFLUserDevListActivity activity;

    DeleteItemAction(SFLUserDevListActivity activity)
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
        if (null != favs && pos<favs.size()) {
            Integer bm = (Integer)favs.get(pos);
            // Ids of zero or less are not deleted and report false.
            if (bm <=0) return success;

            FileInfo finfo = StorageLocations.getInstance().newRecord();
            ResultCode ret = StorageLocations.getInstance().load(bm, finfo);
            if (ResultCode.MRET_SUCCESS == ret && 0 !=finfo.getFlagsHigh()) {

                ret = StorageLocations.getInstance().delete(bm);
                if (ResultCode.MRET_SUCCESS == ret) {
                    // if delete is successful, remove from bookmark list
                    favs.remove(bm);
                    activity.deviceListAdapter.notifyDataSetChanged();
                }
                // True once the record qualified for deletion, even if delete returned another
                // code.
                success = true;
            }
        }

        return success;
    }
}
