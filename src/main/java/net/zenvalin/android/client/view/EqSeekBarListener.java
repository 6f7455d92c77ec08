package net.zenvalin.android.client.view;

import android.widget.SeekBar;

/*****************************************************************************
 * 横スクロールバー操作
 ****************************************************************************/
class EqSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
  final SFLEqualizerActivity activity;

  EqSeekBarListener(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // EqSeekBarLayoutUpdater sets the bar's max to the scrollable width, so progress is an x
    // offset in pixels.
    if (fromUser && activity.bandScrollView != null)
      activity.bandScrollView.scrollTo(progress, 0);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
    if (activity.bandScrollView != null)
      activity.bandScrollView.scrollTo(seekBar.getProgress(), 0);
  }
}
