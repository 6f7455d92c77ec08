/*
 * Runnable that calls setSuppressNext(true) only on the activity's charset listener and leaves the
 * sort listeners unchanged.
 */
package net.zenvalin.android.client.view;

class SingleUpdater implements Runnable {
    final SFLBaseExplorerActivity activity;
    
    SingleUpdater(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    @Override
    public void run() {
        activity.charsetListener.setSuppressNext(true);
    }
}
