package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.response.DirectoryEntryResponse;

// ###############################################################
// HANDLER: Menu command callback
// ###############################################################
class ClearSelectionAction implements MenuItemCallback {
	final SFLLocalFSFileListActivity activity;

	ClearSelectionAction(final SFLLocalFSFileListActivity activity){
		super();
		this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuDialogItem item) {
		activity.dismissItemMenu();
		
		// get position
		int position = 0;
		if(activity.selectedItem instanceof DirectoryEntryResponse) {
			position = ((DirectoryEntryResponse)activity.selectedItem).getPosition();
		}
		
		// The position is the bookmark record id. It is reset to 0 only after the record is
		// deleted; a failed delete keeps it.
		if(ResultCode.MRET_SUCCESS == StorageLocations.getInstance().delete(position)){
		    // reset the stored position of the deselected entry
			if(activity.selectedItem instanceof DirectoryEntryResponse){
				((DirectoryEntryResponse)activity.selectedItem).setPosition(0);
			}
	    }
		
		return true;
	}
}
