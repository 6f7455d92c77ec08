/*
 * Cancel listener for the pick user dialog: it marks the activity pending, dismisses the request
 * dialog, and may show it again.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class PickUserCancelListener implements DialogInterface.OnCancelListener {

    PickUserCancelListener(SFLPickUserActivity bca) {
        activity = bca;
    }

    /**
     * Sets cancel flag and dismisses the request dialog
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.pending = true;

        activity.dismissRequestDialog();

        // The request dialog is shown again only when cancelServerRequest returns true and a
        // search is still running.
        if (activity.cancelServerRequest() && activity.searching) {
            activity.showRequestDialog(-1L);
        }

    }

    final SFLPickUserActivity activity;
}
