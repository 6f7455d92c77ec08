package net.zenvalin.android.client.view;

/**
 * Unbinds the file service on handler once a scan ends.
 */
class PostFetchRunnable implements Runnable {

    final ShareThread fetchThread;

    PostFetchRunnable(ShareThread fetchThread) {
        this.fetchThread = fetchThread;
    }

	@Override
	public void run() {
        this.fetchThread.activity.unbindFileService();
	}

}
