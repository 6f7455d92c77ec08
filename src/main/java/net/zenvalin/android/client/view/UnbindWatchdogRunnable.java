/*
 * Posted from ServiceWatchdogThread's outer finally block, so it runs on every exit path; it
 * unbinds activity.fileServiceConnection on the main thread.
 */
package net.zenvalin.android.client.view;

class UnbindWatchdogRunnable implements Runnable {
    final ServiceWatchdogThread thread;

    UnbindWatchdogRunnable(ServiceWatchdogThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.activity.unbindService(thread.activity.fileServiceConnection);
    }
}
