package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.StorageLocations;

// ###############################################################
//// HANDLER: Menu command callback
// ###############################################################
class RemoveDownloadPathAction implements MenuItemCallback {
	final SFLLocalFSFileListActivity activity;
	
	RemoveDownloadPathAction(final SFLLocalFSFileListActivity activity){
		super();
		
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem item) {
    	// This action does not reload the list. It dismisses the menu and forgets the chosen
    	// download folder.
    	activity.dismissItemMenu();
    	// 0x4000003B is the record of the chosen download folder.
    	StorageLocations.getInstance().delete(0x4000003B);
		return true;
	}
}
