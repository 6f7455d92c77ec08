package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class JobHistoryCancelListener implements DialogInterface.OnCancelListener {
    final SFLJobHistoryActivity activity;

    JobHistoryCancelListener(SFLJobHistoryActivity eventHandler) {
        activity = eventHandler;
    }

    /**
     * Mark the history as loaded, close the request dialog and show it again
     * without timeout while a request is still pending.
     *
     * @param dialogInterface
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Once loaded is set, JobHistoryPoller reports cancelled from then on.
        activity.loaded = true;
        activity.dismissRequestDialog();

        // taskNotifier may be null; the dialog comes back only while a request is still pending.
        if (null != activity.taskNotifier) {
            if (activity.taskNotifier.hasPendingRequest()) {
                activity.showRequestDialog(-1L);
            }
        }
    }
}
