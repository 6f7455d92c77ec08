package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/*****************************************************************************
 * Fits the band scroll bar to the band area after a layout change
 ****************************************************************************/
class EqSeekBarLayoutUpdater implements Runnable
{
  final SFLEqualizerActivity activity;

  EqSeekBarLayoutUpdater(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    HorizontalScrollView scrollView = activity.bandScrollView;
    LinearLayout sliderBox = activity.bandSliderBox;
    SeekBar scrollBar = activity.hScrollBar;
    if (scrollView != null && sliderBox != null && scrollBar != null)
    {
      // The bar's range is the hidden width of the band area in pixels, so its progress is the
      // scroll position itself.
      int overflow = sliderBox.getWidth() - scrollView.getWidth();
      if (overflow > 0)
      {
        scrollBar.setMax(overflow);
        scrollBar.setProgress(Math.min(scrollView.getScrollX(), overflow));
        scrollBar.setVisibility(View.VISIBLE);
      }
      else
      {
        // All bands fit: nothing to scroll.
        scrollView.scrollTo(0, 0);
        scrollBar.setProgress(0);
        scrollBar.setVisibility(View.INVISIBLE);
      }
    }
    // Sliders laid out anew show the current levels again.
    activity.updateBandSliders();
  }
}
