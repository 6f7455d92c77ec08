/*
 * Dialog button handler that runs the activity's fetch-start and then fetch-error callbacks with
 * its current alert mode. After both calls it marks the alert as no longer showing.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class DialogConfirmListener implements DialogInterface.OnClickListener {
	final SFLBaseActivity activity;

	DialogConfirmListener(SFLBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.onFetchStart(activity.alertMode);
		activity.onFetchError(activity.alertMode);
		activity.alertShowing = false;
	}

}
