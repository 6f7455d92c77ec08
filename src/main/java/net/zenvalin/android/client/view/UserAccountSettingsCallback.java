package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

/**
 * Callback for checking account settings cancellation.
 */
class UserAccountSettingsCallback implements CancelCallback {
    final SFLUserAccountSettingActivity activity;

    /**
     * Creates instance of UserAccountSettingsCallback.
     * @param activity SFLUserAccountSettingActivity instance.
     */
    UserAccountSettingsCallback(SFLUserAccountSettingActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean isCancelled3() {
        // Reports cancellation for as long as the activity's busy flag is set.
        return activity.busy;
    }

    @Override
    public void clearCancel() {

    }
}
