package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

/**
 * Cancel check of the settings screen's requests: cancelled while the activity's busy flag is set.
 */
class SettingCancelCheck implements CancelCallback {
    final SFLSettingActivity activity;

    SettingCancelCheck(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isCancelled3() {
        return activity.busy;
    }

    @Override
    public void clearCancel() {
    }
}
