/*
 * When the dialog is cancelled, restarts fetching through the activity in its current alertMode
 * and marks the alert as no longer showing.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class ActivityCancelListener implements DialogInterface.OnCancelListener{
    final SFLBaseActivity activity;

    ActivityCancelListener(final SFLBaseActivity act) {
        activity = act;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        activity.onFetchStart(activity.alertMode);
        activity.alertShowing = false;
    }

}
