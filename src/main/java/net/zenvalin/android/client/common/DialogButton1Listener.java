package net.zenvalin.android.client.common;

import android.view.View;

/**
 * The overwrite button of FileCollisionDialog.
 */
class DialogButton1Listener implements View.OnClickListener {
	final FileCollisionDialog dialog;

	DialogButton1Listener(FileCollisionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.clickOverwrite();
	}
}
