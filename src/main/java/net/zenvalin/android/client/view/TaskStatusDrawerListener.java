/*
 * Reacts to the task status drawer opening. It picks the content background by whether the shared
 * DownloadManager queue holds any entries and hides the task status. It then asks the sort spinner
 * listener to refresh with a 500 delay.
 */
package net.zenvalin.android.client.view;

import android.graphics.Color;
import android.view.View;
import android.widget.SlidingDrawer;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.DownloadManager;

class TaskStatusDrawerListener implements SlidingDrawer.OnDrawerOpenListener {
  final SFLBaseExplorerActivity activity;

  TaskStatusDrawerListener(SFLBaseExplorerActivity parent) {
    activity = parent;
    return;
  }

  @Override
  public void onDrawerOpened() {
    View childView2 = ((SFLBaseExplorerActivity) activity).taskStatusDrawer
        .findViewById(R.id.sflfilelist_taskstatusviewcontent);
    // A non-empty queue selects the first colour and an empty queue the second.
    if (DownloadManager.getInstance().queueSize() > 0) {
      childView2.setBackgroundColor(Color.parseColor("#FF303345"));
    } else {
      childView2.setBackgroundColor(Color.parseColor("#BF000000"));
    }
    activity.hideTaskStatus();
    ((SFLBaseExplorerActivity) activity).sortSpinnerListener.postRefresh(500L);
    return;
  }
}
