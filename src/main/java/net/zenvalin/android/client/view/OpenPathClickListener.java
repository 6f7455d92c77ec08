/*
 * On click, joins the dialog's entered path to the current query's folder and starts a delete task
 * on that path with the dialog.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.PathInputDialog;

class OpenPathClickListener implements View.OnClickListener {
	PathInputDialog item = null;
	final SFLLocalFSFileListActivity activity;
	
	OpenPathClickListener(SFLLocalFSFileListActivity localFSFileListActivity) {
		activity = localFSFileListActivity;
	}
	
	void setItem(PathInputDialog i) {
		item = i;
	}

	@Override
	public void onClick(View arg0) {
		if( item == null ) {
			return;
		}
		FileQuery rootItem = activity.getCurrentQuery();
		if( rootItem == null ) {
			return;
		}
		String text = item.getPath();
		if( text != null && !text.isEmpty() ) {
			// construct the new path
			text = TextUtil.toUnixSeparators(text);
			// One leading slash is dropped, so folder "/a" with input "/b/c" yields "/a/b/c"; null
			// or empty input does nothing.
			if (text.startsWith("/")) {
				text = text.substring(1);
			}
			String newPath = rootItem.getPath() + "/" + text;
			activity.startDeleteTask(newPath, item);
		}
	}
}
