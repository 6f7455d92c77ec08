/*
 * Menu callback that closes the item menu and opens the add-bookmark dialog for the selected
 * item's full path, built from the current query path and the item name.
 */
package net.zenvalin.android.client.view;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

// ###############################################################
// HANDLER: Menu command callback
// ###############################################################
class NewItemAction implements MenuItemCallback {
	final SFLLocalFSFileListActivity activity;

	NewItemAction(final SFLLocalFSFileListActivity activity){
		super();

		this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuDialogItem item) {
		activity.dismissItemMenu();
		
		final FileQuery q = activity.getCurrentQuery();
		// With no current query nothing is shown, but true is still returned.
		if(null != q){
			activity.showAddBookmarkDialog(
				TextUtil.joinPath(q.getPath(), activity.selectedItem.getName()),
				(short) 1
				);
		}
		
		return true;
	}
}
