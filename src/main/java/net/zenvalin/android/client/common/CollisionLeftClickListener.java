/*
 * Click handler for the left button: when a caller listener is set, it marks the dialog clicked
 * and forwards the dialog with index 1.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class CollisionLeftClickListener implements View.OnClickListener {
	final CollisionDialog dialog;

	CollisionLeftClickListener(CollisionDialog dialogParm) {
		this.dialog = dialogParm;
	}

	@Override
	public void onClick(View v) {
		// Without a listener the click is ignored and clicked stays false; this handler never
		// dismisses the dialog itself.
		if (dialog.leftListener != null) {
			dialog.clicked = true;
			// the left button is reported as 1
			dialog.leftListener.onClick(dialog, 1);
		}
	}
}
