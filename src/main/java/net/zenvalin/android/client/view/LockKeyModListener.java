package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.View;

/**
 * Change-passcode button of the settings screen: opens the lock screen in LOCKKEYMOD mode.
 */
class LockKeyModListener implements View.OnClickListener {
    final SFLSettingActivity activity;

    LockKeyModListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SFLLockActivity.class);
        intent.putExtra("CMD", "LOCKKEYMOD");
        activity.startActivity(intent);
    }
}
