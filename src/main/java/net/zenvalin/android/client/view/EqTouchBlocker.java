package net.zenvalin.android.client.view;

import android.view.MotionEvent;
import android.view.View;

/*****************************************************************************
 * Keeps a finger drag from scrolling the band area
 ****************************************************************************/
class EqTouchBlocker implements View.OnTouchListener
{
  final SFLEqualizerActivity activity;

  EqTouchBlocker(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // A drag that reaches the scroll view itself is consumed, so the bands scroll only through
    // the scroll bar and a drag on a band slider is not taken over as a scroll.
    if (event.getAction() == MotionEvent.ACTION_MOVE)
      return true;
    if (event.getAction() == MotionEvent.ACTION_UP)
      v.post(activity.scrollChangeListener);
    return false;
  }
}
