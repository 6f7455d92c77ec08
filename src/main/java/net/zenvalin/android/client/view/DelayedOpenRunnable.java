/*
 * Runnable that, when run, asks the explorer activity held by its TaskStatusClickListener to
 * refresh the task status bar.
 */
package net.zenvalin.android.client.view;

/** helper invoked in delay */
class DelayedOpenRunnable implements Runnable {
    final TaskStatusClickListener parent;

    DelayedOpenRunnable(TaskStatusClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.activity.refreshTaskStatus();
    }
}
