package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

/**
 * Cancel check that, once the job history has been loaded, shows the request
 * dialog on the UI thread.
 */
class JobHistoryPoller implements CancelCallback {
    final SFLJobHistoryActivity activity;

    JobHistoryPoller(SFLJobHistoryActivity jobHistoryActivity) {
        activity = jobHistoryActivity;
    }

    /**
     * Reports cancelled once the history has loaded, and at that point also queues the request
     * dialog on the UI thread.
     */
    @Override
    public boolean isCancelled3() {
        boolean ret = activity.loaded;
        if (ret) {
            activity.runOnUiThread(new PollDelayRunnable(this));
        }
        return ret;
    }

    @Override
    public void clearCancel() {
        // No-op
    }
}
