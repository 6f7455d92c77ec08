package net.zenvalin.android.client.common;

import android.view.View;

/**
 * The overwrite button of FileCollisionDialog.
 */
class FileCollisionOverwriteListener implements View.OnClickListener {
	final FileCollisionDialog dialog;

	FileCollisionOverwriteListener(FileCollisionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.clickOverwrite();
	}
}
