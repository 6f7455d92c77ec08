package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.StorageLocations;

/** remove download path listener */
class RmDownloadPathListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	RmDownloadPathListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem reply) {
        // Closes the item menu and forgets the chosen download folder; always returns true.
        this.activity.dismissItemMenu();
        
        // 0x4000003B is the record of the chosen download folder.
        StorageLocations.getInstance().delete(0x4000003B);

		return true;
	}

}
