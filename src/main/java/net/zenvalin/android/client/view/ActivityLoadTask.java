/*
 * Runnable that reports one finished step, identified by page index and slot, to its activity. run
 * uses the DownloadManager given to the constructor, or the shared instance when that was null,
 * and deliver passes it with the index and slot to onStepDone.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.DownloadManager;

class ActivityLoadTask implements Runnable
{
  final SFLBaseActivity activity;
  private final DownloadManager requestOptions;
  int pageIndex;
  int slot;
  long timestamp = 0;

  ActivityLoadTask(SFLBaseActivity a, int index, int slot, long tstamp,
                   DownloadManager reqOpt)
  {
    activity = a;
    requestOptions = reqOpt;
    this.pageIndex = index;
    this.slot = slot;
    timestamp = tstamp;
  }

  @Override
  public void run()
  {
    DownloadManager reqOpt = requestOptions;
    if (reqOpt == null)
      reqOpt = DownloadManager.getInstance();
    deliver(reqOpt);
  }

  /** Hands the step to the activity; TimedCallRunnable hands on a failed one. */
  void deliver(DownloadManager reqOpt)
  {
    activity.onStepDone(pageIndex, slot, reqOpt);
  }
}
