package net.zenvalin.android.client.common;

import android.view.View;

/**
 * The skip button of FileCollisionDialog.
 */
class FileCollisionSkipListener implements View.OnClickListener {
	final FileCollisionDialog dialog;

	FileCollisionSkipListener(FileCollisionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.clickSkip();
	}
}
