/*
 * Runnable that calls showRequestDialog with 10000L on the activity held by the given
 * ExplorerCancelCallback.
 */
package net.zenvalin.android.client.view;

class RetryDelayTask implements Runnable {
    final ExplorerCancelCallback task;

    RetryDelayTask(final ExplorerCancelCallback parent) {
        task = parent;
    }

    @Override
    public void run() {
        // 대기메시지를 표시한다.
        task.activity.showRequestDialog(10000L);
    }
}
