package net.zenvalin.android.client.view;

import android.content.DialogInterface;

/**
 * Cancelling the settings screen's request dialog cancels the current taskManager under taskLock. The
 * dialog is shown again only when cancel() returns true.
 */
class SettingCancelListener implements DialogInterface.OnCancelListener {
    final SFLSettingActivity activity;

    SettingCancelListener(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        boolean r = false;
        activity.busy = true;
        activity.dismissRequestDialog();
        synchronized (activity.taskLock) {
            if (activity.taskManager != null) {
                r = activity.taskManager.cancel();
            }
        }
        if (r) {
            activity.showRequestDialog(-1L);
        }
    }
}
