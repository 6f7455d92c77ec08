package net.zenvalin.android.client.common;

import android.view.View;

/**
 * The rename (save under a new name) button of FileCollisionDialog.
 */
class FileCollisionRenameListener implements View.OnClickListener {
	final FileCollisionDialog dialog;

	FileCollisionRenameListener(FileCollisionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.clickRename();
	}
}
