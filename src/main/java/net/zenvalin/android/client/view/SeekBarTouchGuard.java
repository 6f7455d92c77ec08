/*
 * Lets a seek bar see only touch moves. On a move it re-sets the bar's current progress and
 * returns false so the bar handles the event. Every other action returns true and is consumed
 * before the bar sees it.
 */
package net.zenvalin.android.client.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/*****************************************************************************
 * ドラッグ中の SeekBar の進捗を反映させるタッチリスナ
 ****************************************************************************/
class SeekBarTouchGuard implements View.OnTouchListener
{
  SFLEqualizerActivity equalizer;

  SeekBarTouchGuard(SFLEqualizerActivity e)
  {
    equalizer = e;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    boolean result = true;
    if (event.getAction() == MotionEvent.ACTION_MOVE)
    {
      // MOVE をキャプチャして、Seek Bar の移動を反映させる
      if (v instanceof SeekBar)
        ((SeekBar) v).setProgress(((SeekBar) v).getProgress());
      result = false;
    }
    return result;
  }
}
