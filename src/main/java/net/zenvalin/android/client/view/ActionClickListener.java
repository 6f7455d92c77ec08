/*
 * Click handler that forwards a view click to the activity's exit confirmation and holds the
 * activity to call back into.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final SFLNearDevSendActivity activity;

    ActionClickListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.confirmExit();
    }
}
