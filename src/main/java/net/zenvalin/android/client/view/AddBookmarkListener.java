package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;

/** add a bookmark for the current item */
class AddBookmarkListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	AddBookmarkListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Always reports the selection as handled.
	 */
	@Override
	public boolean onSelected(MenuItem2 reply) {

        // The menu is closed before the bookmark is added.
        this.activity.dismissItemMenu();

        this.activity.showAddBookmarkDialog(this.activity.currentItem.getName(), (short)1);

		return true;
	}

}
