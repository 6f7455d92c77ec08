/*
 * Menu callback that closes the item menu and, unless the current item is a directory, hands a
 * File built from the item's name to FileUtils.openFileWith together with the base name of that
 * name. It returns true only when openFileWith was called.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

/** open a file with another app */
class PlayMusicListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	PlayMusicListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem reply) {
		boolean played = false;
		
		this.activity.dismissItemMenu();
		
		FileEntryResponse entry = this.activity.currentItem;
		
		if (FileType.TYPE_DIR == entry.getState()) {
			// do nothing
			played = false;
		} else {
			FileUtils.openFileWith(new File(entry.getName()), this.activity, TextUtil.baseName(entry.getName()));
			played = true;
		}
		
		return played;
	}

}
