/*
 * Posted by ServiceWatchdogThread after its connection poll ends, whether normally or by
 * exception, to stop the service behind activity.fileServiceIntent on the main thread.
 */
package net.zenvalin.android.client.view;

class StopServiceFinallyRunnable implements Runnable {
    final ServiceWatchdogThread thread;

    StopServiceFinallyRunnable(ServiceWatchdogThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.activity.stopService(thread.activity.fileServiceIntent);
    }
}
