/*
 * Keeps the task-expiration label in step with the seek bar. The value never rests at 0, and the
 * maximum shows the no-limit text.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.SeekBar;

import net.zenvalin.android.clnt.R;

class ExpirationSeekBarListener implements SeekBar.OnSeekBarChangeListener {
  final SFLSettingActivity activity;
  ExpirationSeekBarListener(SFLSettingActivity a) {
    activity = a;
  }
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    Resources res = activity.getResources();
    // Zero is replaced by 1, and SeekBar.setProgress calls this listener again with 1, which then
    // sets the label. With a max of 30, progress 30 shows the no-limit text and progress 5 shows
    // the formatted text for 5.
    if (progress == 0) {
      seekBar.setProgress(1);
    } else {
      String label = null;
      if (progress == seekBar.getMax()) {
        label = res.getString(R.string.taskexpirationperiod_value_nolimit);
      } else {
        label = res.getString(R.string.taskexpirationperiod_value_f, progress);
      }
      activity.taskExpirationLabel.setText(label);
    }
  }

  public void onStartTrackingTouch(SeekBar seekBar) {}
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
