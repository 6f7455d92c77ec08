/*
 * Handles a confirm click by starting a rename task on the activity with the path given to
 * configure(), the path now entered in the dialog, and the dialog itself.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.PathInputDialog;

class ItemClickListener implements View.OnClickListener {
	String path = "";
	PathInputDialog item = null;
	final SFLLocalFSFileListActivity activity;
	
	ItemClickListener(SFLLocalFSFileListActivity localFSFileListActivity) {
		activity = localFSFileListActivity;
	}
	
	void configure(String path, PathInputDialog item) {
		this.path = TextUtil.nonNullOrDefault(path, "", true);
		this.item = item;
	}

	@Override
	public void onClick(View arg0) {
		// Clicks before configure() supplies a dialog are ignored.
		if( item != null ) {
			activity.startRenameTask(path, item.getPath(), item);
		}
	}
}
