/*
 * Menu callback that opens the download-path dialog for the current item when it is a directory,
 * passing the item's name as both arguments. The permission check is given the search keyword, not
 * the item name. When that check returns true, nothing else happens and false is returned.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

/** change download path listener */
class ModDownloadPathListener implements MenuItemCallback {
	final SFLLocalFSSearchResultActivity activity;
	
	ModDownloadPathListener(SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem reply) {
		boolean allowed = false;
		
		Resources aRes = this.activity.getResources();
		if(this.activity.checkExternalPermission(this.activity.getSearchKeyword(), aRes==null?null:aRes.getString(R.string.noti_external_perm_write))) {
			allowed = false;
			
		} else {
			this.activity.dismissItemMenu();
			
			FileEntryResponse entry = this.activity.currentItem;
			
			// A null item or a non-directory leaves the menu closed and returns false.
			if (null != entry && FileType.TYPE_DIR == entry.getState()) {
				this.activity.showDownloadPathDialog(entry.getName(), entry.getName());
				
				allowed = true;
			}
		}
		
		return allowed;
	}

}
