/*
 * Click handler for the middle button: when a caller listener is set, it marks the dialog clicked
 * and forwards the dialog with index 2.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class CollisionMiddleClickListener implements View.OnClickListener {
	final CollisionDialog dialog;

	CollisionMiddleClickListener(CollisionDialog dialogParm) {
		this.dialog = dialogParm;
	}

	@Override
	public void onClick(View v) {
		// Without a listener the click is ignored and clicked stays false; this handler never
		// dismisses the dialog itself.
		if (dialog.middleListener != null) {
			dialog.clicked = true;
			// the middle button is reported as 2
			dialog.middleListener.onClick(dialog, 2);
		}
	}
}
