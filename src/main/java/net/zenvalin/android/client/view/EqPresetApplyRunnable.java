package net.zenvalin.android.client.view;

/*****************************************************************************
 * Applies a chosen preset to the equalizer on the UI thread
 ****************************************************************************/
class EqPresetApplyRunnable implements Runnable
{
  final SFLEqualizerActivity activity;

  /** The preset to apply; set by EqPresetSelectedListener before posting. */
  EqPreset preset = null;

  EqPresetApplyRunnable(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  public void setPreset(EqPreset preset)
  {
    this.preset = preset;
  }

  @Override
  public void run()
  {
    EqPreset p = preset;
    if (p == null || activity.equalizer == null)
      return;
    try
    {
      if (p.presetIndex >= 0)
      {
        // A stock preset: the equalizer sets all band levels itself.
        if (activity.equalizer.getCurrentPreset() != p.presetIndex)
          activity.equalizer.usePreset(p.presetIndex);
      }
      else if (activity.userBandLevels != null)
      {
        // The user entry: put back the levels the user set by hand.
        short bands = activity.equalizer.getNumberOfBands();
        for (short i = 0; i < bands && i < activity.userBandLevels.length; i++)
        {
          int level = activity.userBandLevels[i];
          if (level < activity.minBandLevel)
            level = activity.minBandLevel;
          if (level > activity.maxBandLevel)
            level = activity.maxBandLevel;
          activity.equalizer.setBandLevel(i, (short) level);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    activity.updateBandSliders();
  }
}
