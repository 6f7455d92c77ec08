/*
 * Context-menu handler that opens the send-file screen for the current item. When the stored user
 * id equals the app name, it shows a notice instead of opening the screen.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

class ShowSendFileHandler implements MenuItemCallback {
	final SFLLocalContentListActivity activity;
	ShowSendFileHandler(SFLLocalContentListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem item) {
		// The menu is closed first in both branches.
		activity.dismissContextMenu();
		
		// A user id equal to the app name gets the members-only message, and no intent is built.
		if(AppPrefs.getAppName()
			.equals(AppPrefs.getInstance().getUserId())) {
			Resources res = activity.getResources();
			activity.showAlert(res.getString(R.string
				.notify),res.getString(R.string
				.function_for_member_msg),0,true);
		}
		else {
			Intent intent = new Intent(activity,
				SFLSendFileActivity.class);
			
			// The item's name, the item itself, the up id, user id and device name are passed
			// along as extras.
			intent.putExtra("SHAREPATH",activity.currentItem.getName());
			intent.putExtra("FILEINFO",activity.currentItem);
			intent.putExtra("UPID",activity.getUpId());
			intent.putExtra("USERID",activity.getUserId());
			intent.putExtra("DEVNM",activity.getDevName());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			try {
				// Request code 2 identifies this result when it comes back to the activity.
				activity.startActivityForResult(intent,2);
			}
			catch(ActivityNotFoundException e){
				
			}
		}
		
		// Always consumed, whichever branch ran.
		return true;
	}
}
