/*
 * Click handler that opens the task status drawer in two cases: when the paste menu is not visible
 * and no task is busy, or when the activity is not in extract mode.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class DrawerClickListener implements View.OnClickListener {
    final SFLBaseExplorerActivity activity;
    
    DrawerClickListener(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    @Override
    public void onClick(View v) {
        if (!(activity.isPasteMenuVisible() || activity.isTaskBusy())
                || !activity.isExtractMode()) {
            if (null != activity.taskStatusDrawer) {
                activity.taskStatusDrawer.animateOpen();
            }
        }
    }
}
