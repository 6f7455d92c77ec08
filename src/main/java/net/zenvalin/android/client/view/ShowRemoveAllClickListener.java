/*
 * Forwards a click to the activity's showLogoutConfirm and does nothing else.
 */
package net.zenvalin.android.client.view;

import android.view.View;

class ShowRemoveAllClickListener implements View.OnClickListener {
  final SFLSettingActivity activity;
  ShowRemoveAllClickListener(SFLSettingActivity a) {
    activity = a;
  }
  public void onClick(View v) {
    activity.showLogoutConfirm();
  }
}
