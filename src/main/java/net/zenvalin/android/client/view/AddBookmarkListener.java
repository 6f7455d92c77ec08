package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.response.DirectoryEntryResponse;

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
        // Items that are not DirectoryEntryResponse are bookmarked with position 0.
        int sortField = 0;
        if (this.activity.currentItem instanceof DirectoryEntryResponse) {
            sortField = ((DirectoryEntryResponse)this.activity.currentItem).getPosition();
        }

        // The menu is closed before the bookmark is added.
        this.activity.dismissItemMenu();

        this.activity.addBookmark(this.activity.currentItem.getName(), (short)1, sortField);

		return true;
	}

}
