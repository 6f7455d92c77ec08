package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;

// ###############################################################
//// HANDLER: Menu command callback
// ###############################################################
class RefreshAction implements MenuItemCallback {
	final SFLLocalFSFileListActivity activity;
	
	RefreshAction(final SFLLocalFSFileListActivity activity){
		super();
		
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuItem2 item) {
    	// This action does not reload the list. It dismisses the menu and opens the download
    	// directory.
    	activity.dismissItemMenu();
    	activity.openDownloadDirectory();
		return true;
	}
}
