/*
 * Runnable that tells the activity's spinner listener to resume selection handling, and does
 * nothing when there is no spinner listener.
 */
package net.zenvalin.android.client.view;

class HistoryUpdateRunnable implements Runnable {
  final SFLSubJobHistoryActivity activity;

  HistoryUpdateRunnable(SFLSubJobHistoryActivity parent) {
    activity = parent;
    return;
  }

  @Override
  public void run() {
    if (activity.spinnerListener != null) {
      activity.spinnerListener.resumeSelection();
    }
    return;
  }
}
