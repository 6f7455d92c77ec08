package net.zenvalin.android.client.view;

/*****************************************************************************
 * Re-reads the band levels into the sliders
 ****************************************************************************/
class EqNoopTask implements Runnable
{
  final SFLEqualizerActivity activity;

  EqNoopTask(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    // Does nothing once the screen is closing.
    if (activity.isFinishing())
      return;
    activity.updateBandSliders();
  }
}
