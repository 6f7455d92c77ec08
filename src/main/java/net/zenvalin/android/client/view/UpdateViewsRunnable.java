/*
 * Syncs the send screen's bars and buttons with the activity's stage and sendState, then passes
 * the orientation to updateLayout. Each view lookup is null-checked, so a layout lacking a view
 * skips it rather than failing.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.clnt.R;

class UpdateViewsRunnable implements Runnable {
    final SFLNearDevSendActivity activity;

    UpdateViewsRunnable(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // In SEND the device list gives way to the task status bar. Retry shows only after a stop
        // (SENDSTOP) and exit only after completion (SENDDONE).
        if (SendStep.SEND == activity.stage) {
            View view = activity.findViewById(R.id.sflneardevsenddevlist_devlistbar);
            if (view != null)
                view.setVisibility(View.GONE);
            view = activity.findViewById(R.id.sflneardevsenddevlist_taskstatusbar);
            if (view != null)
                view.setVisibility(View.VISIBLE);
            View view1 = activity.findViewById(R.id.sflneardevsenddevlist_retrybtn);
            if (view1 != null) {
                if (SendState.SENDSTOP == activity.sendState)
                    view1.setVisibility(View.VISIBLE);
                else
                    view1.setVisibility(View.GONE);
            }
            view1 = activity.findViewById(R.id.sflneardevsenddevlist_exitbtn);
            if (view1 != null) {
                if (SendState.SENDDONE == activity.sendState)
                    view1.setVisibility(View.VISIBLE);
                else
                    view1.setVisibility(View.GONE);
            }
        } else {
            // Outside SEND both action buttons are hidden, whatever sendState holds.
            View view = activity.findViewById(R.id.sflneardevsenddevlist_retrybtn);
            if (view != null)
                view.setVisibility(View.GONE);
            view = activity.findViewById(R.id.sflneardevsenddevlist_exitbtn);
            if (view != null)
                view.setVisibility(View.GONE);
            // During FINISH the two bars keep whatever visibility they had, and any other stage
            // returns to the device list.
            if (SendStep.FINISH != activity.stage) {
                view = activity.findViewById(R.id.sflneardevsenddevlist_taskstatusbar);
                if (view != null)
                    view.setVisibility(View.GONE);
                view = activity.findViewById(R.id.sflneardevsenddevlist_devlistbar);
                if (view != null)
                    view.setVisibility(View.VISIBLE);
            }
        }
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, so flag is true only in landscape,
        // and portrait or undefined gives false.
        boolean flag = true;
        if (2 != activity.getResources().getConfiguration().orientation)
            flag = false;
        activity.updateLayout(flag);
        return;
    }
}
