package net.zenvalin.android.client.view;

/*****************************************************************************
 * Moves the band scroll bar to where the band area stands
 ****************************************************************************/
class EqScrollRunnable implements Runnable
{
  final SFLEqualizerActivity activity;

  EqScrollRunnable(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    if (activity.bandScrollView != null && activity.hScrollBar != null)
      activity.hScrollBar.setProgress(activity.bandScrollView.getScrollX());
  }
}
