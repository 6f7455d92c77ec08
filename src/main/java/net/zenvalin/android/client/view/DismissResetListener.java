/*
 * Alert-dialog button handler that calls onFetchStart and then onFetchProgress with the activity's
 * alertMode, and then clears alertShowing.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

/** alert dialog click listener */
class DismissResetListener implements DialogInterface.OnClickListener {

	final SFLBaseActivity activity;

	/** activity */
	DismissResetListener(SFLBaseActivity activity) {
		this.activity = activity;
	}

	/** alert listener */
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {

		activity.onFetchStart(activity.alertMode);
		activity.onFetchProgress(activity.alertMode);
		// Cleared last, so the flag stays set while both fetch calls run.
		activity.alertShowing = false;
	}
}
