/*
 * Menu callback that marks the current item for a cut. A new TaskHolder task is configured for the
 * local file system with the display name (the device name when that is empty), the up id, an
 * empty string, the user id and a single-entry list, and clip is called on it.
 */
package net.zenvalin.android.client.view;

import java.util.LinkedList;
import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.response.FileEntryResponse;

/** setup the cut of a file */
class CutListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	CutListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;

	}
	
	@Override
	public boolean onSelected(MenuDialogItem reply) {
        List<FileEntryResponse> entries = new LinkedList<FileEntryResponse>();
        entries.add(this.activity.currentItem);
            
        TaskHolder.getInstance().newTask().configure(FileSystemType.LOCALFS,
                                                 TextUtil.defaultIfEmpty(this.activity.deviceInfo.getDispName(), this.activity.deviceInfo.getDevName()),
                                                 this.activity.deviceInfo.getUpId(), "", this.activity.userId,
                                                 entries, false, false, AppPrefs.isDebugMode()).clip();

        // The menu closes only after the task is configured, and the paste menu is refreshed
        // before startLogOn shows the paste-location prompt.
        this.activity.dismissItemMenu();
        this.activity.updatePasteMenu();
        this.activity.startLogOn(R.string.select_paste_path_msg, false, false, null);

		return true;
	}

}
