/*
 * Posted by ServiceWatchdogThread when activity.serviceBinder is null; it stops the service named
 * by activity.fileServiceIntent on the main thread.
 */
package net.zenvalin.android.client.view;

class StopServiceOnNullRunnable implements Runnable {
    final ServiceWatchdogThread thread;

    StopServiceOnNullRunnable(ServiceWatchdogThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.activity.stopService(thread.activity.fileServiceIntent);
    }
}
