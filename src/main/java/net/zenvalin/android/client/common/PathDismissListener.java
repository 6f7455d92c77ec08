/*
 * Closes the PathInputDialog it was built with when the view is clicked.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class PathDismissListener implements View.OnClickListener {
	final PathInputDialog dialog;
	PathDismissListener(PathInputDialog d) { dialog = d; }

	@Override
	public void onClick(View v) {
		
		// kill this dialog
		dialog.dismiss();
		
	}
}
