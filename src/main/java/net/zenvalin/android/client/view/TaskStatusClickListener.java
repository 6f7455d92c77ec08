/*
 * Click listener for the task status bar that takes DownloadManager's next entry and updates the
 * bar. With no next entry the bar is hidden. Otherwise the entry is marked done and the status
 * refreshed. When there is a current entry and the bar is visible, the bar first slides out and
 * the refresh is deferred through DelayedOpenRunnable.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.TaskState;

/**
 * Task state bar onClick listener
 */
class TaskStatusClickListener implements View.OnClickListener {
    final SFLBaseExplorerActivity activity;

    TaskStatusClickListener(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // A null entry is the only case that hides the bar instead of refreshing it.
        TaskState ev = DownloadManager.getInstance().nextEntry();
        if (null == ev) {
            activity.hideTaskStatus();
        } else {
            if (DownloadManager.getInstance().hasCurrentEntry()) {
                if (activity.taskStatusBar != null && View.VISIBLE == activity.taskStatusBar.getVisibility()) {
                    MediaUtils.animateViewSlide(activity.taskStatusBar, null, false, true);
                    // done is set before the deferred refresh is posted, so refreshTaskStatus sees
                    // the entry as finished on every non-null branch.
                    ev.done = true;
                    // refresh after the slide animation
                    activity.taskStatusBar.postDelayed(new DelayedOpenRunnable(this), 500L);
                } else {
                    ev.done = true;
                    activity.refreshTaskStatus();
                }
            } else {
                ev.done = true;
                activity.refreshTaskStatus();
            }
        }
    }
}
