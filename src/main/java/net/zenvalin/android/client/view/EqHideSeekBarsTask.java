package net.zenvalin.android.client.view;

import android.view.View;

/*****************************************************************************
 * Hides the band sliders and their scroll bar
 ****************************************************************************/
class EqHideSeekBarsTask implements Runnable
{
  final SFLEqualizerActivity activity;

  EqHideSeekBarsTask(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    if (activity.bandSliderBox != null)
      activity.bandSliderBox.setVisibility(View.INVISIBLE);
    if (activity.hScrollBar != null)
      activity.hScrollBar.setVisibility(View.INVISIBLE);
  }
}
