package net.zenvalin.android.client.common;

/**
 * Posted by BaseListAdapter.restoreAnchorPosition: moves the list to the anchored row, then (run
 * again with no row) ends the restoring state.
 */
class AnchorRestoreTask implements Runnable {
    final BaseListAdapter adapter;
    private final int position;
    private final int top;

    AnchorRestoreTask(BaseListAdapter adapter, int position, int top) {
        this.adapter = adapter;
        this.position = position;
        this.top = top;
    }

    @Override
    public void run() {
        if (position >= 0) {
            adapter.moveToAnchor(position, top);
        } else {
            adapter.endRestoring();
        }
    }
}
