/*
 * Posted by ServiceWatchdogThread when the server is still connected 60 s after the thread
 * started; it stops the service behind activity.fileServiceIntent.
 */
package net.zenvalin.android.client.view;

class StopServiceTimeoutRunnable implements Runnable {
    final ServiceWatchdogThread thread;

    StopServiceTimeoutRunnable(ServiceWatchdogThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.activity.stopService(thread.activity.fileServiceIntent);
    }
}
