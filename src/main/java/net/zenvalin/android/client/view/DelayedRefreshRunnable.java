/*
 * Groups redraw requests for the history list: schedule posts this runnable once on the activity's
 * handler, and later calls are ignored until it runs and notifies the adapter.
 */
package net.zenvalin.android.client.view;

class DelayedRefreshRunnable implements Runnable {
  final SFLSubJobHistoryActivity activity;
  private boolean scheduled;

  DelayedRefreshRunnable(SFLSubJobHistoryActivity parent) {
    activity = parent;
    scheduled = false;
    return;
  }

  public void schedule(long delayMillis) {
    if (!scheduled) {
      scheduled = true;
      activity.getHandler().postDelayed(this, delayMillis);
    }
    return;
  }

  @Override
  public void run() {
    scheduled = false;
    if (activity.historyAdapter != null) {
      activity.historyAdapter.notifyDataSetChanged();
    }
    return;
  }
}
