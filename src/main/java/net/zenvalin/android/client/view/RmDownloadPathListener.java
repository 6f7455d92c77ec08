package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;

/** remove download path listener */
class RmDownloadPathListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	RmDownloadPathListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuItem2 reply) {
        // Closes the item menu and opens the download directory; always returns true.
        this.activity.dismissItemMenu();
        
        this.activity.openDownloadDirectory();

		return true;
	}

}
