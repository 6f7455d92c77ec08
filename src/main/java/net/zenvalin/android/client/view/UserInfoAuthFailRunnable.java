/*
 * Closes the request dialog and shows the generic user-info failure alert. SettingsUserInfoThread
 * posts it when the seed or login step ends with a code other than success or cancel.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

class UserInfoAuthFailRunnable implements Runnable {
  final SettingsUserInfoThread owner;
  UserInfoAuthFailRunnable(SettingsUserInfoThread p) {
    owner = p;
  }
  public void run() {
    owner.activity.dismissRequestDialog();
    Resources res = owner.activity.getResources();
    owner.activity.showAlert(res.getString(R.string.fail), res.getString(R.string.getuserinfofail_msg), 0, true);
  }
}
