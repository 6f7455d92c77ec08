/*
 * Menu callback that queues an uncompress task for the current item, then prompts for a
 * destination. The task is configured for the local file system with the display name (the device
 * name when that is empty), the device id, an empty string, the user id and a one-entry list, and
 * uncompress is called on it.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.response.FileEntryResponse;

/** unpack a file */
class UncompressListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	UncompressListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem reply) {
		this.activity.dismissItemMenu();
		
		List<FileEntryResponse> entries = new ArrayList<FileEntryResponse>();
		entries.add((FileEntryResponse)this.activity.currentItem);
	
        TaskHolder.getInstance().newTask().configure(FileSystemType.LOCALFS,
                                                 TextUtil.defaultIfEmpty(this.activity.deviceInfo.getDispName(), this.activity.deviceInfo.getDevName()),
                                                 this.activity.deviceInfo.getDevId(), "", this.activity.userId,
                                                 entries, false, false, AppPrefs.isDebugMode()).uncompress();
        
	    // The paste menu is refreshed, then startLogOn shows the uncompress prompt with its first
	    // flag true, while compress, copy and cut pass false there. The method returns false.
	    this.activity.updatePasteMenu();
	    this.activity.startLogOn(R.string.select_uncompress_path_msg, true, false, null);
	    
		return false;
	}

}
