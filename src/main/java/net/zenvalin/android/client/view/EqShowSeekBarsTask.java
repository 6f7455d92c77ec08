package net.zenvalin.android.client.view;

import android.view.View;

/*****************************************************************************
 * Shows the band sliders again
 ****************************************************************************/
class EqShowSeekBarsTask implements Runnable
{
  final SFLEqualizerActivity activity;

  EqShowSeekBarsTask(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    if (activity.bandSliderBox != null)
      activity.bandSliderBox.setVisibility(View.VISIBLE);
    activity.updateBandSliders();
  }
}
