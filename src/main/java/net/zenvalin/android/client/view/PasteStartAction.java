/*
 * Menu action that puts the selected file in a new TaskHolder task set up as a copy. It then
 * closes the file menu, refreshes the paste menu and prompts for a paste destination.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.clnt.R;

class PasteStartAction implements MenuItemCallback {
    final SFLPTPFSFileListActivity activity;

	PasteStartAction(SFLPTPFSFileListActivity activity) {
        this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuDialogItem item) {
		FileQuery currentPath = activity.getCurrentQuery();
		// With no current query nothing happens, not even closing the menu, yet the item still
		// counts as handled.
		if (null != currentPath) {
			ArrayList selection = new ArrayList();
			selection.add(activity.mSelectedFile);
	
			// The device label is whichever name defaultIfEmpty picks from the display name and
			// the device name.
			TaskHolder.getInstance().newTask().configure(
					FileSystemType.PTPFS,
					TextUtil.defaultIfEmpty(activity.devInfo.getDispName(), activity.devInfo.getDevName()),
					activity.devInfo.getUpId(),
					currentPath.getPath(),
					activity.userId,
					selection,
					false, !AppPrefs.getInstance().isShowHiddenFile(),
					!activity.hasMoreRows()).copy();

			activity.dismissFileMenu();
			activity.updatePasteMenu();
	
			activity.startLogOn(R.string.select_paste_path_msg, false, false, null);
		}
		
		return true;
	}
}
