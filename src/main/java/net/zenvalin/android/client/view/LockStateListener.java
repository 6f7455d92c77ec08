package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.View;

import net.zenvalin.android.client.common.AppPrefs;

/**
 * App-lock check of the settings screen: opens the lock screen to set a passcode (LOCKON) or, with
 * a passcode set, to turn the lock off (LOCKOFF). The check itself follows the stored key in
 * onResume, so it is not toggled here.
 */
class LockStateListener implements View.OnClickListener {
    final SFLSettingActivity activity;

    LockStateListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SFLLockActivity.class);
        intent.putExtra("CMD", AppPrefs.getInstance().hasLockKey() ? "LOCKOFF" : "LOCKON");
        activity.startActivity(intent);
    }
}
