/*
 * Applies the latest seek bar change to the audio effects once the seek listener's delayed post
 * fires. setPendingChange stores the seek bar and value. run then sets bass boost from the stored
 * value, or, for an equalizer band slider, turns the slider's position into a band level and
 * applies it. It also reloads the other bands' stored levels and updates the band label and
 * preset. Each effect call has its own try block, so one failing band doesn't stop the rest.
 */
package net.zenvalin.android.client.view;

import android.widget.SeekBar;

/*****************************************************************************
 * UI スレッド非同期実行
 ****************************************************************************/
class EqualizerBandUpdater implements Runnable
{
  final SFLEqualizerActivity activity;

  /**
   * Last change stored by setPendingChange; each call overwrites it, so run applies only the most
   * recent seek bar and value.
   */
  SeekBar seekBar = null;
  int progress = 0;

  EqualizerBandUpdater(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  public void setPendingChange(SeekBar seekBar, int progress)
  {
    this.seekBar = seekBar;
    this.progress = progress;
  }

  @Override
  public void run()
  {
    SeekBar propsSeek = seekBar;
    int progressVal = progress;
    if (propsSeek != null)
    {
      // BASS BOOST の更新
      if (activity.bassBoost != null && activity.bassBoostSlider != null
              && propsSeek == activity.bassBoostSlider)
      {
        try
        {
          // Progress 0 turns bass boost off and any positive value turns it on; setEnabled is
          // called only when the state actually changes.
          boolean currentState = (progressVal > 0 ? true : false);
          if (currentState != activity.bassBoost.getEnabled())
          {
            activity.bassBoost.setEnabled(currentState);
          }

          // Clamped to 0..1000, the strength range of the platform bass boost effect, before the
          // cast to short.
          if (progressVal > 1000)
            progressVal = 1000;
          if (progressVal < 0)
            progressVal = 0;
          activity.bassBoost.setStrength((short) progressVal);
        }
        catch (Exception se)
        {
          se.printStackTrace();
        }
      }

      // EQ スライダーの更新
      else if (activity.equalizer == null
              || activity.bandSliders == null)
        return;
      else
      {
        boolean retry = false;
        for (short i = 0; i < activity.bandSliders.length; i++)
        {
          try
          {
            if (propsSeek == activity.bandSliders[i])
            {
              // Maps the bar's current progress, not the stored one, linearly onto the band range.
              // E.g. min -1500, max 1500, progress 33 gives -1500 + 33*3000/100 = -510. The clamps
              // below catch values past either end.
              int progress = propsSeek.getProgress();
              short level = (short) (activity.minBandLevel
                      + progress * (activity.maxBandLevel - activity.minBandLevel) / 100);
              if (activity.minBandLevel > level)
                level = (short) activity.minBandLevel;
              if (activity.maxBandLevel < level)
                level = (short) activity.maxBandLevel;

              if (activity.userBandLevels != null && i < activity.userBandLevels.length)
                activity.userBandLevels[i] = level;
              activity.equalizer.setBandLevel(i, level);

              // band infos
              if (activity.bandInfoTexts != null && activity.bandFreqRanges != null)
              {
                String bandInfoText = activity.formatBandInfo(activity.bandFreqRanges[i], level);
                activity.bandInfoTexts[i].setText(bandInfoText);
              }
              retry = true;
            }
            else if (activity.userBandLevels != null && i < activity.userBandLevels.length)
            {
              // Bands other than the moved one have their stored level reloaded from the equalizer
              // and clamped to the same range.
              activity.userBandLevels[i] =
                      activity.equalizer.getBandLevel(i);
              if (activity.minBandLevel > activity.userBandLevels[i])
                activity.userBandLevels[i] = activity.minBandLevel;
              if (activity.maxBandLevel < activity.userBandLevels[i])
                activity.userBandLevels[i] = activity.maxBandLevel;
            }
          }
          catch (Exception ae)
          {
            ae.printStackTrace();
          }
        }
        // After a band level changed, the equalizer's current preset is passed back to
        // selectPreset.
        if (retry)
        {
          try
          {
            short currentPreset = activity.equalizer.getCurrentPreset();
            activity.selectPreset(currentPreset);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
  }
}
