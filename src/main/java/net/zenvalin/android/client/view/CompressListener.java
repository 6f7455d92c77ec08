/*
 * Menu callback that queues a compress task for the current item, then asks for a location. A new
 * TaskHolder task is configured for the local file system with the display name (the device name
 * when that is empty), the device id, an empty string, the user id and a one-entry list. Compress
 * is then started with an empty argument.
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

/** compress a file or directory */
class CompressListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;

	CompressListener(SFLLocalFSSearchResultActivity activity) {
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
                                                 entries, false, false, AppPrefs.isDebugMode()).compress("");
        
        // Runs after compress, so the paste menu is rebuilt once the task exists; startLogOn then
        // shows the compress-path prompt with both flags false.
        this.activity.updatePasteMenu();
        this.activity.startLogOn(R.string.select_compress_path_msg, false, false, null);

		return true;
	}

}
