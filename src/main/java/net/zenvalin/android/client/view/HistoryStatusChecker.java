/*
 * Supplies the cancel check for commands run from the sub-job history screen. It reports a cancel
 * whenever the activity is busy, and in that case asks the UI thread to show the request dialog
 * again.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.command.CancelCallback;

class HistoryStatusChecker implements CancelCallback {
  final SFLSubJobHistoryActivity activity;

  HistoryStatusChecker(SFLSubJobHistoryActivity parent) {
    activity = parent;
    return;
  }

  @Override
  public boolean isCancelled3() {
    boolean retCancel = activity.isBusy;
    if (retCancel) {
      activity.runOnUiThread(new SubJobHistoryShowRequestRunnable(this));
    }
    return retCancel;
  }


  @Override
  public void clearCancel() {
    return;
  }
}
