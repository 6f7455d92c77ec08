/*
 * Menu callback that closes the item menu, then opens the add-bookmark dialog for the current
 * item's name with the short value 1. It returns true, so the selection always counts as handled.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

/** add a bookmark for the current item */
class AddBookmarkListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	AddBookmarkListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem reply) {

        this.activity.dismissItemMenu();

        this.activity.showAddBookmarkDialog(this.activity.currentItem.getName(), (short)1);

		return true;
	}

}
