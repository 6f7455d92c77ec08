/*
 * Menu action that downloads the selected file after a storage permission check on the storage
 * path, then closes the file menu.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.clnt.R;

class ExternalWriteCheckAction implements MenuItemCallback {
    final SFLPTPFSFileListActivity activity;

	ExternalWriteCheckAction(SFLPTPFSFileListActivity activity) {
        this.activity = activity;
	}

	@Override
	public boolean onSelected(MenuDialogItem item) {
        Resources res = activity.getResources();

        // The download runs only when checkExternalPermission returns false; on true nothing is
        // downloaded, the menu stays open and false is returned. The notice text is null when
        // resources are missing.
        if (!activity.checkExternalPermission(activity.getStoragePath(), res == null ? null : res.getString(R.string.noti_external_perm_write))) {
			activity.downloadFile(activity.mSelectedFile);

            activity.dismissFileMenu();
            return true;
        }

		return false;
	}
}
