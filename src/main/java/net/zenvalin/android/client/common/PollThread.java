package net.zenvalin.android.client.common;

class PollThread extends Thread {

    final DownloadManager owner;

    PollThread(DownloadManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Checks once a second until a base directory is set, then scans once.
        while (!this.owner.isOpen()) {
            try {
                sleep(1000L);
            } catch (Exception e) {
                return;
            }
        }

        this.owner.processQueue();
    }
}
