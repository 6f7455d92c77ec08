/*
 * Menu action that puts the selected file in a new TaskHolder task finished by prepare(), then
 * asks the user for a destination. It builds a one-item selection and configures the task with the
 * device label, upload id, current folder and user. After that it closes the menu, refreshes the
 * paste menu and starts the path prompt.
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

class PasteFinishAction implements MenuItemCallback {
    final SFLPTPFSFileListActivity activity;

	PasteFinishAction(SFLPTPFSFileListActivity activity) {
        this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuDialogItem item) {
		FileQuery currentPath = activity.getCurrentQuery();
		// Without a current query only the menu is closed and no task is made.
		if (null == currentPath) {
			activity.dismissFileMenu();
		} else {
			ArrayList selection = new ArrayList();
			selection.add(activity.mSelectedFile);
	
			// Same arguments as the start action, but the task is a move (prepare) instead of a copy.
			TaskHolder.getInstance().newTask().configure(
					FileSystemType.PTPFS,
					TextUtil.defaultIfEmpty(activity.devInfo.getDispName(), activity.devInfo.getDevName()),
					activity.devInfo.getUpId(),
					currentPath.getPath(),
					activity.userId,
					selection,
					false, !AppPrefs.getInstance().isShowHiddenFile(),
					!activity.hasMoreRows()).prepare();
			
			activity.dismissFileMenu();
			activity.updatePasteMenu();
	
			activity.startLogOn(R.string.select_paste_path_msg, false, false, null);
		}
		
		return true;
	}
}
