package net.zenvalin.android.client.common;

import android.view.View;

/**
 * Dismisses the dialog on click.
 */
class DismissClickListener implements View.OnClickListener {
	/**
	 * Default left-button action of ShareEditDialog.
	 */
	final ShareEditDialog dialog;

	DismissClickListener(ShareEditDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
