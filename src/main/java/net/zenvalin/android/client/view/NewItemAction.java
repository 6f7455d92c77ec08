package net.zenvalin.android.client.view;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.response.DirectoryEntryResponse;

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
	public boolean onSelected(MenuItem2 item) {
		// The menu is dismissed first, even when there is no current query.
		activity.dismissItemMenu();
		
		final FileQuery q = activity.getCurrentQuery();
		if(null != q){
			// Position 0 is used when the selected item is not a DirectoryEntryResponse.
			int position = 0;
			if(activity.selectedItem instanceof DirectoryEntryResponse){
				position = ((DirectoryEntryResponse)activity.selectedItem).getPosition();
			}
			
			// selectedItem must be non-null here, because its name is read without a check.
			activity.createNewItem(
				TextUtil.joinPath(q.getPath(), activity.selectedItem.getName()),
				(short) 1,
				position
				);
		}
		
		return true;
	}
}
