/*
 * Dismiss hook installed by CollisionDialog.onCreate: it logs the dismissal, removes the dialog
 * from its SFLBaseActivity's tracking and then forwards to the listener set with
 * setDismissListener.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.content.DialogInterface;

import app.archive.IoUtils;

import net.zenvalin.android.client.view.SFLBaseActivity;

class CollisionDismissListener implements DialogInterface.OnDismissListener {
	final CollisionDialog dialog;

	CollisionDismissListener(CollisionDialog dialogParm) {
		this.dialog = dialogParm;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Context activity = this.dialog.activity;

		IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$$Collision Dialog Dissmiss called");
		// Matches trackDialog in CollisionDialog.onCreate; a context that is not an
		// SFLBaseActivity was never tracked.
		if (activity instanceof SFLBaseActivity) {
			((SFLBaseActivity) activity).untrackDialog(this.dialog);
		}

		// The caller's listener runs after untracking, so it sees the activity without this dialog
		// registered.
		if (this.dialog.dismissListener != null) {
			this.dialog.dismissListener.onDismiss(dialog);
		}
	}
}
