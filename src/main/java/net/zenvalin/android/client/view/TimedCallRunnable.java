package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.DownloadManager;

/**
 * Delivers a receive-progress step to the activity on its handler thread.
 */
class TimedCallRunnable implements Runnable
{
  final SFLBaseActivity activity;
  private final DownloadManager requestOptions;
  int position;
  int count;
  long stepSize = 0;

  TimedCallRunnable(SFLBaseActivity a, int position, int count, long stepSize,
                    DownloadManager reqOpt)
  {
    activity = a;
    requestOptions = reqOpt;
    this.position = position;
    this.count = count;
    this.stepSize = stepSize;
  }

  @Override
  public void run()
  {
    // Without its own DownloadManager the shared one is passed on.
    DownloadManager reqOpt = requestOptions;
    if (reqOpt == null)
      reqOpt = DownloadManager.getInstance();
    activity.onStepError(position, count, reqOpt);
  }
}
