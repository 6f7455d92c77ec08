/*
 * Send button handler that marks the activity SENDING only if a taskLoader exists and its start()
 * returns true. It refreshes the UI only when the state actually changes.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class SendClickListener implements View.OnClickListener {
    final SFLNearDevSendActivity activity;

    SendClickListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        if (activity.taskLoader != null && activity.taskLoader.start()) {
            if (activity.sendState != SendState.SENDING) {
                activity.sendState = SendState.SENDING;
                activity.refreshUi();
            }
        }
    }
}
