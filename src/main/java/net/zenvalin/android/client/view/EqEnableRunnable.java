package net.zenvalin.android.client.view;

/*****************************************************************************
 * Turns the equalizer on or off on the UI thread
 ****************************************************************************/
class EqEnableRunnable implements Runnable
{
  final SFLEqualizerActivity activity;

  /** The state to set; set by EqToggleListener before posting. */
  boolean enable = false;

  EqEnableRunnable(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  public void setEnabled(boolean enable)
  {
    this.enable = enable;
  }

  @Override
  public void run()
  {
    if (activity.equalizer == null)
      return;
    try
    {
      if (activity.equalizer.getEnabled() != enable)
        activity.equalizer.setEnabled(enable);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // The preset spinner and the band sliders follow the equalizer's state.
    activity.updateBandSliders();
  }
}
