package net.zenvalin.android.client.view;

/*****************************************************************************
 * Hides the progress indicator and shows the effects' current state
 ****************************************************************************/
class EqRefreshTask implements Runnable
{
  final SFLEqualizerActivity activity;

  EqRefreshTask(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    activity.hideProgress();
    activity.updateBassBoost();
    activity.updateBandSliders();
  }
}
