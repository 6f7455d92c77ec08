package net.zenvalin.android.client.common;

import android.app.Dialog;
import android.view.View;

/**
 * Default button action, which only closes the given dialog: the right button of PasswordDialog
 * and the left button of ShareEditDialog.
 */
class DismissClickListener implements View.OnClickListener {
	final Dialog dialog;
	DismissClickListener(Dialog d) { dialog = d; }

	@Override
	public void onClick(View v) {
		
		// kill this dialog
		dialog.dismiss();
		
	}
}
