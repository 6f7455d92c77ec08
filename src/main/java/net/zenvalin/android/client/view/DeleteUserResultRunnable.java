/*
 * Carries the outcome of a delete-user request back to the UI thread. There it clears the
 * activity's session task, closes the request dialog and shows a success or failure alert. The
 * constructor normalises any response: a non-BaseResponse, null included, becomes a ValueResponse
 * with MRET_ERR_INVALID_MSG, so run() never reads a null result.
 */
package net.zenvalin.android.client.view;

class DeleteUserResultRunnable implements java.lang.Runnable {
   final SFLUserAccountSettingActivity activity;
   net.zenvalin.response.BaseResponse result;
   java.lang.String userId;
   android.app.Dialog dialog;

   protected DeleteUserResultRunnable(SFLUserAccountSettingActivity a, net.zenvalin.response.NameFilter r, java.lang.String id, android.app.Dialog dlg) {
      super();
      result = null;
      userId = "";
      dialog = null;
      activity = a;
      if ((r instanceof net.zenvalin.response.BaseResponse)) {
         result = (net.zenvalin.response.BaseResponse)r;
      }
      else {
         net.zenvalin.android.response.ValueResponse vr = new net.zenvalin.android.response.ValueResponse();
         vr.setResCode(app.archive.ResultCode.MRET_ERR_INVALID_MSG.getCode());
         result = vr;
      }
      userId = id;
      dialog = dlg;
   }

   @Override
   public void run() {
      synchronized (activity.taskLock) {
         // Cleared under taskLock so that a later cancel from AccountSettingCancelListener no
         // longer finds this finished task.
         activity.sessionTask = null;
      }
      activity.dismissRequestDialog();
      if (result.getResCode() == app.archive.ResultCode.MRET_SUCCESS.getCode()) {
         android.content.res.Resources r = activity.getResources();
         // Success passes 7 to showAlert and dismisses the caller's dialog; a failure passes 0 and
         // leaves that dialog open.
         activity.showAlert(r.getString(net.zenvalin.android.clnt.R.string.success), r.getString(net.zenvalin.android.clnt.R.string.delusersuccess_msg), 7, true);
         if (dialog != null) {
            dialog.dismiss();
         }
      }
      else {
         android.content.res.Resources r = activity.getResources();
         // Any code other than the three listed falls through to the generic modpasswdfail_msg
         // text, for example MRET_ERR_FAIL from a thrown exception or MRET_ERR_INVALID_MSG from
         // the constructor.
         app.archive.ResultCode rcode = app.archive.ResultCode.fromCode(result.getResCode());
         java.lang.String msg;
         if (app.archive.ResultCode.MRET_ERR_INVALID_USER == rcode) {
            msg = r.getString(net.zenvalin.android.clnt.R.string.invalidid_msg);
         }
         else if (app.archive.ResultCode.MRET_ERR_INVALID_PASSWD == rcode) {
            msg = r.getString(net.zenvalin.android.clnt.R.string.invalidpw_msg);
         }
         else if (app.archive.ResultCode.MRET_ERR_SAME_PASSWD == rcode) {
            msg = r.getString(net.zenvalin.android.clnt.R.string.modpasswdfail_samepassword_msg);
         }
         else {
            msg = r.getString(net.zenvalin.android.clnt.R.string.modpasswdfail_msg);
         }
         activity.showAlert(r.getString(net.zenvalin.android.clnt.R.string.fail), msg, 0, true);
      }
   }
}
