/*
 * Holds the device list activity and calls its dismissDevConnTestDialog on a click from any view
 * it is registered on; the clicked view is ignored.
 */
package net.zenvalin.android.client.view;

import android.view.View;

// dismiss the connectivity test dialog
class ViewClickListener implements View.OnClickListener {

	final SFLUserDevListActivity activity;

	ViewClickListener(SFLUserDevListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.dismissDevConnTestDialog();
	}

}
