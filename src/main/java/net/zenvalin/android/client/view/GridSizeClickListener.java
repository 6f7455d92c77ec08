/*
 * Click listener that reads the current count from the explorer activity's directory navigation
 * helper and, only when it is positive, passes it to DownloadManager.markShortEntry.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.DownloadManager;

class GridSizeClickListener implements View.OnClickListener {
    final SFLBaseExplorerActivity activity;

    GridSizeClickListener(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        int val = ((SFLBaseExplorerActivity) activity).dirNavHelper.getCurrentCount();
        if (val > 0) {
            // The short cast keeps the low 16 bits, so 40000 would arrive as -25536.
            DownloadManager.getInstance().markShortEntry((short) val);
        }
    }
}
