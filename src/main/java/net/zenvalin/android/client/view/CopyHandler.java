/*
 * Copies the list's current item by handing it to a new shared task in copy mode, then asks the
 * user for a paste folder. The task is configured before the menu closes and the selection clears,
 * and only after that is the user prompted for a target path.
 */
package net.zenvalin.android.client.view;

import java.util.LinkedList;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TaskHolder;

class CopyHandler implements MenuItemCallback {
	final SFLLocalContentListActivity activity;
	CopyHandler(SFLLocalContentListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem item) {
		// The task takes a list, so the single long-pressed item is wrapped in a one-element list.
		LinkedList files = new LinkedList();
		files.add(activity.currentItem);
		
		// The device label is the display name, or the device name when that is empty; hidden
		// files are excluded unless the preference shows them.
		TaskHolder.getInstance().newTask().configure(FileSystemType
			.LOCALFS,TextUtil.defaultIfEmpty(activity.devInfo.getDispName(),
			activity.devInfo.getDevName()),activity.devInfo.getUpId(),
			"",activity.userId,files,
			false,!AppPrefs.getInstance().isShowHiddenFile(),
			AppPrefs.isDebugMode()).copy();
		
		activity.dismissContextMenu();
		activity.clearSelection();
		activity.startLogOn(R.string.select_paste_path_msg,
			false,false,null);
		// Returning true marks the menu selection as handled.
		return true;
	}
}
