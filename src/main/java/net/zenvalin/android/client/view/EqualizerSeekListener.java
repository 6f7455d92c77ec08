/*
 * Handles user drags on the equalizer's seek bars. A band slider's label is updated at once from
 * the computed level, while applying the change is deferred through the activity's handler to its
 * EqualizerBandUpdater.
 */
package net.zenvalin.android.client.view;

import android.widget.SeekBar;

/*****************************************************************************
 * SeekBar 操作
 ****************************************************************************/
class EqualizerSeekListener implements SeekBar.OnSeekBarChangeListener
{
  SFLEqualizerActivity equalizer;

  EqualizerSeekListener(SFLEqualizerActivity e)
  {
    equalizer = e;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
  {
    if (fromTouch)
    {
      for (int i = 0; i < equalizer.bandSliders.length; i++)
      {
        try
        {
          if (seekBar == equalizer.bandSliders[i])
          {
            // Same linear mapping as EqualizerBandUpdater but unclamped; here it only feeds the
            // label text.
            short level = (short) (equalizer.minBandLevel + (equalizer.maxBandLevel - equalizer.minBandLevel) * progress / 100);
            String bandInfoText = null;
            if (equalizer.bandInfoTexts != null && i < equalizer.bandInfoTexts.length
                    && equalizer.bandFreqRanges != null && i < equalizer.bandFreqRanges.length)
            {
              bandInfoText = equalizer.formatBandInfo(equalizer.bandFreqRanges[i], level);
              equalizer.bandInfoTexts[i].setText(bandInfoText);
              break;
            }
          }
        }
        catch (Exception ex)
        {
          // エラーは無視
        }
      }

      // The pending post is removed before the new change is stored and posted again 150 ms later,
      // so a quick run of moves is applied once, with the last seek bar and progress. Seek bars
      // that match no band are posted too.
      equalizer.handler.removeCallbacks(equalizer.activityCallback);
      equalizer.activityCallback.setPendingChange(seekBar, progress);
      equalizer.handler.postDelayed(equalizer.activityCallback, 150);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
