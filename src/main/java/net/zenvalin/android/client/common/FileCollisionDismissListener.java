package net.zenvalin.android.client.common;

import android.content.Context;
import android.content.DialogInterface;

import net.zenvalin.android.client.view.SFLBaseActivity;

/**
 * Installed in onCreate of FileCollisionDialog for every dismissal. It untracks the dialog and then
 * calls the listener set with setDismissCallback.
 */
class FileCollisionDismissListener implements DialogInterface.OnDismissListener {
	final FileCollisionDialog dialog;

	FileCollisionDismissListener(FileCollisionDialog dialogParm) {
		this.dialog = dialogParm;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Context activity = this.dialog.context;

		if (activity instanceof SFLBaseActivity) {
			((SFLBaseActivity) activity).untrackDialog(this.dialog);
		}

		if (this.dialog.dismissListener != null) {
			this.dialog.dismissListener.onDismiss(dialog);
		}
	}
}
