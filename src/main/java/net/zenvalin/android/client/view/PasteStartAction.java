package net.zenvalin.android.client.view;

import java.util.ArrayList;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.MenuItem2;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.clnt.R;

class PasteStartAction implements MenuItemCallback {
    final SFLPTPFSFileListActivity activity;

	PasteStartAction(SFLPTPFSFileListActivity activity) {
        this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuItem2 item) {
		// With no current folder nothing happens and the menu stays open.
		FileQuery currentPath = activity.currentEntry();
		if (null != currentPath) {
			// Only the selected entry is pasted. The hidden-file flag is the inverse of the
			// show-hidden preference. The last flag is true when the listing has no more rows.
			ArrayList selection = new ArrayList();
			selection.add(activity.selectedFile);
	
			TaskHolder.getInstance().newTask().createPasteTask(
					FileSystemType.PTPFS,
					TextUtil.defaultIfEmpty(activity.devInfo.getDeviceName(), activity.devInfo.getDeviceLabel()),
					activity.devInfo.getDeviceKey(),
					currentPath.getPath(),
					activity.userId,
					selection,
					false, !AppPrefs.getInstance().isShowHiddenFile(),
					!activity.hasMoreRows()).start();

			activity.dismissFileMenu();
			// The paste menu is refreshed only after the task has started.
			activity.updatePasteMenu();
	
			activity.showPastePrompt(R.string.select_paste_path_msg, false, false, null);
		}
		
		return true;
	}
}
