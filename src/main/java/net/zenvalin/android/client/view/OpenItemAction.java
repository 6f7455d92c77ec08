/*
 * Menu action that closes the file menu and opens the selected entry while the activity has a
 * current query; the item counts as handled either way.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

class OpenItemAction implements MenuItemCallback {
    final SFLPTPFSFileListActivity activity;

	OpenItemAction(SFLPTPFSFileListActivity activity) {
        this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuDialogItem item) {
		
		Resources res = activity.getResources();
		
		activity.dismissFileMenu();

		FileQuery path = activity.getCurrentQuery();
		if (null != path) {
			activity.openFileEntry(activity.mSelectedFile);
		}
		return true;
	}
}
