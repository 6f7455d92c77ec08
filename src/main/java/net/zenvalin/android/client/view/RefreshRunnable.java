/*
 * Posted to the UI thread to close the activity's request dialog and nothing else.
 */
package net.zenvalin.android.client.view;

class RefreshRunnable implements java.lang.Runnable {
   final SFLUserAccountSettingActivity activity;

   RefreshRunnable(SFLUserAccountSettingActivity a) {
      super();
      activity = a;
   }

   @Override
   public void run() {
      activity.dismissRequestDialog();
   }
}
