package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.View;

/**
 * Lock-time button of the settings screen: opens the lock screen in LOCKTIMEMOD mode, which asks
 * for the passcode before the lock-time dialog.
 */
class LockTimeModListener implements View.OnClickListener {
    final SFLSettingActivity activity;

    LockTimeModListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SFLLockActivity.class);
        intent.putExtra("CMD", "LOCKTIMEMOD");
        activity.startActivity(intent);
    }
}
