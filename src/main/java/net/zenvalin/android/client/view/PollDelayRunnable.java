/*
 * Posted to the UI thread to show the poller activity's request dialog with a timeout of 10000.
 */
package net.zenvalin.android.client.view;

class PollDelayRunnable implements Runnable {
    final JobHistoryPoller poller;

    PollDelayRunnable(JobHistoryPoller poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        poller.activity.showRequestDialog(10000L);
    }
}
