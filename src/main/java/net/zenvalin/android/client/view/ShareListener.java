/*
 * Menu callback that closes the item menu and passes a File built from the current item's name to
 * FileUtils.shareFile, along with its base name. Null items and directories are skipped. The
 * return value is true only when shareFile was called.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

/** share a file with another app */
class ShareListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	ShareListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem reply) {
		boolean shared = false;
		
		this.activity.dismissItemMenu();
		
		FileEntryResponse entry = this.activity.currentItem;
		
		if (null == entry || FileType.TYPE_DIR == entry.getState()) {
			// do nothing
			shared = false;
		} else {
			// share file via some other app
			
			FileUtils.shareFile(new File(entry.getName()), this.activity, TextUtil.baseName(entry.getName()));
			shared = true;
		}
		
		return shared;
	}

}
