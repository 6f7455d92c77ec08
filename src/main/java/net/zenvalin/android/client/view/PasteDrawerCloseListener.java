/*
 * Drawer close listener that sets the explorer activity's paste file adapter list to null each
 * time the paste drawer finishes closing.
 */
package net.zenvalin.android.client.view;

import android.widget.SlidingDrawer;

/** drawer close listener */
class PasteDrawerCloseListener implements SlidingDrawer.OnDrawerCloseListener {
    final SFLBaseExplorerActivity activity;

    PasteDrawerCloseListener(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed() {
        activity.pasteFileAdapter.setList(null);
    }
}
