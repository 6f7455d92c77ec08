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
class OpenFileAction implements MenuItemCallback {
	final SFLLocalFSFileListActivity activity;

	OpenFileAction(final SFLLocalFSFileListActivity activity){
		super();

		this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuDialogItem item) {
		activity.dismissItemMenu();

		final FileQuery q = activity.getCurrentQuery();
		final FileEntryResponse selectedItem = activity.selectedItem;
		// The menu is already dismissed. A missing query or selection still counts as handled.
		if(null == q || null == selectedItem){
			// TODO: notify on UI on the failure reason
			return true;
		}

		// Directories return false, so the selection is reported as not handled.
		if(FileType.TYPE_DIR == selectedItem.getState()){
			// TODO: show message to prompt the warning on selection
			return false;
		}
		
		// Open the selected file
		FileUtils.openFileWith(new File(q.getPath(), selectedItem.getName()),
										   activity,
										   selectedItem.getName());
		
		return true;
	}
}
