/*
 * Click handler for the right button: when a caller listener is set, it marks the dialog clicked
 * and forwards the dialog with index 3.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class CollisionRightClickListener implements View.OnClickListener {
	final CollisionDialog dialog;

	CollisionRightClickListener(CollisionDialog dialogParm) {
		this.dialog = dialogParm;
	}

	@Override
	public void onClick(View v) {
		// Without a listener the click is ignored and clicked stays false; this handler never
		// dismisses the dialog itself.
		if (dialog.rightListener != null) {
			dialog.clicked = true;
			// the right button is reported as 3
			dialog.rightListener.onClick(dialog, 3);
		}
	}
}
