/*
 * Menu callback that deletes the StorageLocations record keyed by the current item's position and,
 * on success, sets that position back to 0 on the item. It returns true whatever delete reports.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.response.DirectoryEntryResponse;

/** delete bookmark listener */
class DeleteBookmarkListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	DeleteBookmarkListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem reply) {
        this.activity.dismissItemMenu();

        // Items that are not DirectoryEntryResponse use key 0. For example, a directory entry at
        // position 5 deletes record 5 and, on success, ends with position 0.
        int sortField = 0;
        if (this.activity.currentItem instanceof DirectoryEntryResponse) {
            sortField = ((DirectoryEntryResponse)this.activity.currentItem).getPosition();
        }

        ResultCode res = StorageLocations.getInstance().delete(sortField);

        if (ResultCode.MRET_SUCCESS == res) {
            if (this.activity.currentItem instanceof DirectoryEntryResponse) {
                ((DirectoryEntryResponse)this.activity.currentItem).setPosition(0);
            }
        }

		return true;
	}

}
