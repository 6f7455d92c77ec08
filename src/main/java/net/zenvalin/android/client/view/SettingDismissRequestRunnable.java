/*
 * A Runnable that only closes the settings activity's request dialog when run.
 */
package net.zenvalin.android.client.view;

class SettingDismissRequestRunnable implements Runnable {
  final SFLSettingActivity activity;
  SettingDismissRequestRunnable(SFLSettingActivity a) {
    activity = a;
  }
  public void run() {
    activity.dismissRequestDialog();
  }
}
