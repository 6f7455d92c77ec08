/*
 * Menu action that builds a selected directory's full path from the current folder and asks for
 * confirmation in an AlertDialog. Confirming passes that path to RemoveConfirmListener. For files,
 * or with no current query, only the menu is closed.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.res.Resources;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.FileType;

class RemoveDirAction implements MenuItemCallback {
    final SFLPTPFSFileListActivity activity;

	RemoveDirAction(SFLPTPFSFileListActivity activity) {
        this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuDialogItem item) {
		activity.dismissFileMenu();			
		FileQuery path = activity.getCurrentQuery();
		if (null != path) {
			// Only entries whose state is FileType.TYPE_DIR get the dialog.
			if (FileType.TYPE_DIR == activity.mSelectedFile.getState()) {
				
				final String targetPath = TextUtil.joinPath(path.getPath(), activity.mSelectedFile.getName());
				
				Resources res = activity.getResources();
				String message = res.getString(R.string.rmallshare_confirm_msg_f, targetPath);
				
				// Cancel has no listener and the dialog can be dismissed, so only OK leads
				// anywhere.
				new AlertDialog.Builder(activity)
				    .setTitle(R.string.confirm)
				    .setMessage(message)
				    .setPositiveButton(R.string.ok, new RemoveConfirmListener(this, targetPath))
				    .setNegativeButton(R.string.cancel, null)
				    .setCancelable(true)
				    .show();
			}
		}
		return true;
	}
}
