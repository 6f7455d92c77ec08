package net.zenvalin.android.client.view;

/**
 * When run, this only closes the request dialog, on the handler's thread.
 */
class HideProgressRunnable2 implements Runnable {
  final SFLSettingActivity activity;
  HideProgressRunnable2(SFLSettingActivity a) {
    activity = a;
  }
  public void run() {
    activity.dismissRequestDialog();
  }
}
