package net.zenvalin.android.client.common;

import android.view.View;

/**
 * The skip button of FileCollisionDialog.
 */
class DialogButton3Listener implements View.OnClickListener {
	final FileCollisionDialog dialog;

	DialogButton3Listener(FileCollisionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.clickSkip();
	}
}
