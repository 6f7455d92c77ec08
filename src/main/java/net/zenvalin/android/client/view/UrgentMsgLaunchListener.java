package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.View;

/**
 * Notice button of the settings screen: opens the urgent message screen.
 */
class UrgentMsgLaunchListener implements View.OnClickListener {
    final SFLSettingActivity activity;

    UrgentMsgLaunchListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SFLUrgentMsgActivity.class);
        activity.startActivity(intent);
    }
}
