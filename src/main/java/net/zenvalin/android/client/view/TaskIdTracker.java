/*
 * Refreshes the activity's scanChecker view while tracked task ids exist. Adding a non-zero id
 * schedules a run on handler7 after 5 ms. Each run refreshes the view and, while any id remains,
 * reschedules itself every 500 ms. Removing an id posts a run to the UI thread, and waitingForIdle
 * makes that run refresh once more even after the set empties.
 */
package net.zenvalin.android.client.view;

import java.util.HashSet;
import java.util.Set;

public class TaskIdTracker implements Runnable{
    private boolean scheduled;
    final SFLNearDevReceiveActivity activity;
    private Set taskIds;
    private boolean waitingForIdle;
    private int counter;

    public TaskIdTracker(SFLNearDevReceiveActivity act) {
        activity = act;
        scheduled = false;
        counter = 0;
        waitingForIdle = false;
        taskIds = new HashSet();
    }

    private void schedule(long milis) {
        if (!scheduled) {
            scheduled = true;
            activity.handler7.postDelayed(this,milis);
        }
    }

    public void addTaskId(int taskId) {
        synchronized (taskIds) {
            if (taskId != 0)
                taskIds.add(taskId);
        }
        schedule(5);
    }
    public void removeTaskId(int taskId,boolean notActive) {
        synchronized (taskIds) {
            // notActive true clears waitingForIdle, so the final removal refreshes only if other
            // ids remain.
            waitingForIdle = !notActive;
            taskIds.remove(taskId);
        }
        activity.runOnUiThread(this);
    }

    @Override
    public void run() {
        scheduled = false;
        ++counter;

        boolean noMoreTaskId = false;
        synchronized (taskIds) {
            noMoreTaskId = taskIds.size() <= 0;
        }

        if (waitingForIdle || !noMoreTaskId) {
            activity.scanChecker.refreshView();
            if (!noMoreTaskId) schedule(500);
        }
    }

}
