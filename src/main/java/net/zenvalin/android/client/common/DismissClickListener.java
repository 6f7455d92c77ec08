package net.zenvalin.android.client.common;

import android.view.View;

/**
 * Default right-button action, which only closes the given dialog.
 */
class DismissClickListener implements View.OnClickListener {
	final PasswordDialog dialog;
	DismissClickListener(PasswordDialog d) { dialog = d; }

	@Override
	public void onClick(View v) {
		
		// kill this dialog
		dialog.dismiss();
		
	}
}
