/*
 * Forwards a click straight to the activity's removeAllTasks, with no confirmation step here.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class SettingsNavClickListener implements View.OnClickListener {
  final SFLSettingActivity activity;
  SettingsNavClickListener(SFLSettingActivity a) {
    activity = a;
  }
  public void onClick(View v) {
    activity.removeAllTasks();
  }
}
