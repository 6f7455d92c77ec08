/*
 * Runnable that HistoryStatusChecker sends to the UI thread to show the activity's request dialog,
 * passing 10000 as the argument.
 */
package net.zenvalin.android.client.view;

class SubJobHistoryShowRequestRunnable implements Runnable {
  final HistoryStatusChecker owner;

  SubJobHistoryShowRequestRunnable(HistoryStatusChecker statusChecker) {
    owner = statusChecker;
    return;
  }

  @Override
  public void run() {
    owner.activity.showRequestDialog(10000L);
    return;
  }
}
