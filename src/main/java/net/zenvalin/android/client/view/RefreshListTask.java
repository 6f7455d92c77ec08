/*
 * UI-thread step that installs freshly prepared sources and restores the saved scroll position.
 * The first constructor argument goes to the activity's content loader and the second to the list
 * adapter. Each field is nulled after hand-off, so the task no longer holds the source.
 */
package net.zenvalin.android.client.view;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import net.zenvalin.android.client.common.TransferHandler;

class RefreshListTask implements Runnable {
  final SFLLocalContentListActivity activity;
  TransferHandler prevSource;
  TransferHandler nextSource;
  
  RefreshListTask(SFLLocalContentListActivity activity, TransferHandler next, TransferHandler prev) {
    prevSource = null;
    nextSource = null;
    this.activity = activity;
    nextSource = next;
    prevSource = prev;
  }
  
  @Override
  public void run() {
    // The position is captured before onContentViewChanged runs, then applied to whichever view is
    // current at the end.
    int position = activity.scrollPosition;
    activity.onContentViewChanged();
    activity.dismissRequestDialog();
    // If the activity was destroyed meanwhile, both sources are finished here and null is passed
    // on instead; the adapter ignores a null source.
    if (activity.isDestroyed) {
      if (nextSource != null) {
        nextSource.finish();
        nextSource = null;
      }
      
      if (prevSource != null) {
        prevSource.finish();
        prevSource = null;
      }
    }
    if (activity.contentLoader != null) {
      activity.contentLoader.setContent(nextSource);
      nextSource = null;
    }
    
    if (activity.listAdapter != null) {
      activity.listAdapter.setSource(prevSource);
      prevSource = null;
    }
    ViewGroup cview = activity.getCurrentContentView();
    if (cview instanceof ListView) {
      ((ListView)cview).setSelection(position);
    } else if (cview instanceof GridView) {
      ((GridView)cview).setSelection(position);
    }
  }
}
