package net.zenvalin.android.client.view;

/**
 * Base of the sub-job page loaders. run() calls loadPage once; cancel() asks a running load to stop
 * at the next record, which loadPage checks through shouldStop().
 */
abstract class HistoryLoaderThread extends Thread {

    final SFLSubJobHistoryActivity owner;
    private volatile boolean stopRequested = false;

    HistoryLoaderThread(SFLSubJobHistoryActivity activity) {
        super();
        this.owner = activity;
    }

    /**
     * Loads one page and posts the result to the activity.
     */
    public abstract void loadPage();

    /**
     * True once cancel() was called.
     */
    boolean shouldStop() {
        return stopRequested;
    }

    /**
     * Asks the load to stop. Returns true when it was still running.
     */
    boolean cancel() {
        stopRequested = true;
        return isAlive();
    }

    @Override
    public void run() {
        try {
            loadPage();
        } catch (Exception e) {
            e.printStackTrace();
            // An empty result still closes the progress dialog and clears the running flag.
            owner.getHandler().post(new HistoryPageUpdateRunnable(owner, 0, 0, 0, null));
        }
    }
}
