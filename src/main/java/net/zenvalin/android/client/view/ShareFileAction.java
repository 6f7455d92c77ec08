package net.zenvalin.android.client.view;

import java.io.File;

import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

// ###############################################################
// HANDLER: Menu command callback
// ###############################################################
class ShareFileAction implements MenuItemCallback {
	final SFLLocalFSFileListActivity activity;

	ShareFileAction(final SFLLocalFSFileListActivity activity){
		super();

		this.activity = activity;
	}

	@Override
	public boolean onSelected(final MenuDialogItem item) {
		activity.dismissItemMenu();

		final FileEntryResponse selectedItem = activity.selectedItem;
		final FileQuery q = activity.getCurrentQuery();
		// The menu is already dismissed. A missing query or selection still counts as handled.
		if(null == q || null == selectedItem){
			// TODO: notify on UI on the failure reason
			return true;
		}

		// Directories cannot be shared and return false.
		if(FileType.TYPE_DIR == selectedItem.getState()){
			// TODO: show message to prompt the warning on selection
			return false;
		}

		// The file is resolved as the current query path plus the selected name.
		FileUtils.shareFile(new File(q.getPath(), selectedItem.getName()), activity, selectedItem.getName());
		return true;
	}
}
