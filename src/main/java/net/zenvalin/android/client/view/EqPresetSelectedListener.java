package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.AdapterView;

/*****************************************************************************
 * プリセット選択
 ****************************************************************************/
class EqPresetSelectedListener implements AdapterView.OnItemSelectedListener
{
  final SFLEqualizerActivity activity;

  EqPresetSelectedListener(SFLEqualizerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    Object item = parent.getItemAtPosition(position);
    if (item instanceof EqPreset)
    {
      activity.handler.removeCallbacks(activity.presetSelector);
      activity.presetSelector.setPreset((EqPreset) item);
      activity.handler.post(activity.presetSelector);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent)
  {
    // Keep the equalizer as it is.
    activity.handler.removeCallbacks(activity.presetSelector);
  }
}
