/*
 * Handles cancellation of the request dialog by cancelling the activity's current session task
 * under taskLock.
 */
package net.zenvalin.android.client.view;

class AccountSettingCancelListener implements android.content.DialogInterface.OnCancelListener {
   final SFLUserAccountSettingActivity activity;

   AccountSettingCancelListener(SFLUserAccountSettingActivity a) {
      super();
      activity = a;
   }

   @Override
   public void onCancel(android.content.DialogInterface dialog) {
      boolean r = false;
      activity.busy = true;
      activity.dismissRequestDialog();
      synchronized (activity.taskLock) {
         if (activity.sessionTask != null) {
            r = activity.sessionTask.cancel();
         }
      }
      // The dialog reopens with -1L only when cancel() reported success; when there is no task, r
      // stays false.
      if (r) {
         activity.showRequestDialog(-1L);
      }
   }
}
