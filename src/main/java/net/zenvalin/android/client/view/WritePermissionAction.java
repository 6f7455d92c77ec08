/*
 * Menu callback that opens the download-path dialog for the selected item when a current query
 * exists and checkExternalPermission on its path returns false.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

// ###############################################################
//// HANDLER: Menu command callback
// ###############################################################
class WritePermissionAction implements MenuItemCallback {
	final SFLLocalFSFileListActivity activity;
	
	WritePermissionAction(final SFLLocalFSFileListActivity activity){
		super();
		
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem item) {
		// res may be null, and in that case the check gets no message text.
		final FileQuery q = activity.getCurrentQuery();
		final Resources res = activity.getResources();
		
		// check external permission
		if(null != q &&
			activity.checkExternalPermission(
				q.getPath(),
				(res == null) ? null : res.getString(R.string.noti_external_perm_write)) ){
			// Returning false here leaves the item menu open, because dismissItemMenu is not
			// reached.
			return false;
		}
		else{
	    	activity.dismissItemMenu();
	    	
	    	// A null query also lands in this branch because the check is skipped, so the menu is
	    	// closed and nothing else is shown.
	    	if(null == q){
	    		return true;
	    	}
	    	
	    	// The download-path prompt starts at the query path joined with the selected name.
	    	activity.showDownloadPathDialog(activity.selectedItem.getName(), TextUtil.joinPath(q.getPath(), activity.selectedItem.getName()));
			return true;
		}
	}
}
