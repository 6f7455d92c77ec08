/*
 * Runnable that calls setSuppressNext(true) on the sort-by, sort-order and charset listeners; for
 * the two sort listeners this lets their next selection take effect.
 */
package net.zenvalin.android.client.view;

class PanelsUpdater implements Runnable {
    final SFLBaseExplorerActivity activity;
    
    PanelsUpdater(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    @Override
    public void run() {
        activity.sortByListener.setSuppressNext(true);
        activity.sortOrderListener.setSuppressNext(true);
        activity.charsetListener.setSuppressNext(true);
    }
}
