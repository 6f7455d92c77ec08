package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.DownloadManager;

/**
 * Delivers a receive-progress step to the activity on its handler thread (onStepError); the
 * shared DownloadManager stands in for a missing one, as in ActivityLoadTask.
 */
class TimedCallRunnable extends ActivityLoadTask
{
  TimedCallRunnable(SFLBaseActivity a, int position, int count, long stepSize,
                    DownloadManager reqOpt)
  {
    super(a, position, count, stepSize, reqOpt);
  }

  @Override
  void deliver(DownloadManager reqOpt)
  {
    activity.onStepError(pageIndex, slot, reqOpt);
  }
}
