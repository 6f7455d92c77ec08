/*
 * Cuts the list's current item by handing it to a new shared task in clip mode, then asks the user
 * for a paste folder. Apart from clip() in place of copy(), the configuration matches CopyHandler,
 * so both feed the same paste flow.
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

class MoveHandler implements MenuItemCallback {
	final SFLLocalContentListActivity activity;
	MoveHandler(SFLLocalContentListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem item) {
		// The task works on a list, so the single selected item is wrapped.
		LinkedList files = new LinkedList();
		files.add(activity.currentItem);
		
		// The label falls back from display name to device name; hidden files are excluded unless
		// the preference shows them.
		TaskHolder.getInstance().newTask().configure(FileSystemType
			.LOCALFS,TextUtil.defaultIfEmpty(activity.devInfo.getDispName(),
			activity.devInfo.getDevName()),activity.devInfo.getUpId(),
			"",activity.userId,files,
			false,!AppPrefs.getInstance().isShowHiddenFile(),
			AppPrefs.isDebugMode()).clip();
		
		activity.dismissContextMenu();
		activity.clearSelection();
		activity.startLogOn(R.string.select_paste_path_msg,
			false,false,null);
		// True consumes the menu selection.
		return true;
	}
}
