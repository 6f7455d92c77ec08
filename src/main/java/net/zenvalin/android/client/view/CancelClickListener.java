/*
 * Dialog button handler that ends the session by calling finishTask on the activity's
 * wifiStateHandler. The button index is ignored.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final SFLNearDevSendActivity activity;

    CancelClickListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        activity.wifiStateHandler.finishTask();
    }
}
