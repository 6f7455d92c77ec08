package net.zenvalin.android.client.view;

/**
 * Redraws the settings after a finished request: closes the request dialog and counts the task
 * sizes again, which updates the two remove-all buttons.
 */
class RefreshViewRunnable implements Runnable {
    final SFLSettingActivity activity;

    RefreshViewRunnable(SFLSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.dismissRequestDialog();
        new RemoveAllSizeTask(activity).execute(new Void[]{null});
    }
}
