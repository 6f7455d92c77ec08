package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.CompoundButton;

/*****************************************************************************
 * イコライザー ON/OFF
 ****************************************************************************/
class EqToggleListener implements View.OnClickListener
{
  final SFLEqualizerActivity activity;

  EqToggleListener(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    // The toggle button has already changed its checked state when the click arrives.
    if (v instanceof CompoundButton)
    {
      activity.handler.removeCallbacks(activity.equalizerCallback);
      activity.equalizerCallback.setEnabled(((CompoundButton) v).isChecked());
      activity.handler.post(activity.equalizerCallback);
    }
  }
}
