/*
 * Applies the outcome of a user-info edit on the UI thread. It clears activity.sessionTask under
 * taskLock and dismisses the request dialog. On success it shows a toast, closes the edit dialog
 * and copies the new name and email into their TextViews. On failure it shows an alert whose
 * message depends on the result code. The constructor turns any non-BaseResponse into a
 * ValueResponse with MRET_ERR_INVALID_MSG.
 */
package net.zenvalin.android.client.view;

class ModUserInfoResultRunnable implements java.lang.Runnable {
   final SFLUserAccountSettingActivity activity;
   net.zenvalin.response.BaseResponse result;
   java.lang.String email;
   java.lang.String username;
   android.app.Dialog dialog;

   protected ModUserInfoResultRunnable(SFLUserAccountSettingActivity a, net.zenvalin.response.NameFilter r, java.lang.String email, java.lang.String username, android.app.Dialog dlg) {
      super();
      result = null;
      dialog = null;
      this.email = "";
      this.username = "";
      activity = a;
      if ((r instanceof net.zenvalin.response.BaseResponse)) {
         result = (net.zenvalin.response.BaseResponse)r;
      }
      else {
         net.zenvalin.android.response.ValueResponse vr = new net.zenvalin.android.response.ValueResponse();
         vr.setResCode(app.archive.ResultCode.MRET_ERR_INVALID_MSG.getCode());
         result = vr;
      }
      // email and username may be null; run() then leaves the matching TextView unchanged.
      this.email = email;
      this.username = username;
      this.dialog = dlg;
   }

   @Override
   public void run() {
      synchronized (activity.taskLock) {
         activity.sessionTask = null;
      }
      activity.dismissRequestDialog();
      if (result.getResCode() == app.archive.ResultCode.MRET_SUCCESS.getCode()) {
         // Success uses a long toast rather than showAlert, unlike the password and delete
         // results.
         android.widget.Toast.makeText(activity, net.zenvalin.android.clnt.R.string.moduserinfosuccess_msg, android.widget.Toast.LENGTH_LONG).show();
         if (dialog != null) {
            dialog.dismiss();
         }
         android.widget.TextView textView;
         // Each field is written only when it is non-null, so a caller can update just one of the
         // two views.
         if (username != null) {
            textView = (android.widget.TextView)activity.findViewById(net.zenvalin.android.clnt.R.id.sfluseraccountsetting_username);
            textView.setText(username);
         }
         if (email != null) {
            textView = (android.widget.TextView)activity.findViewById(net.zenvalin.android.clnt.R.id.sfluseraccountsetting_email);
            textView.setText(email);
         }
      }
      else {
         android.content.res.Resources r = activity.getResources();
         // Four codes get specific messages, including MRET_ERR_DUPLICATE_EMAILADDR; anything
         // else, such as MRET_ERR_INVALID_MSG from the constructor, shows moduserinfofail_msg.
         app.archive.ResultCode rcode = app.archive.ResultCode.fromCode(result.getResCode());
         java.lang.String msg;
         if (app.archive.ResultCode.MRET_ERR_INVALID_ID == rcode) {
            msg = r.getString(net.zenvalin.android.clnt.R.string.invalidid_msg);
         }
         else if (app.archive.ResultCode.MRET_ERR_INVALID_EMAILADDR == rcode) {
            msg = r.getString(net.zenvalin.android.clnt.R.string.invalidemail_msg);
         }
         else if (app.archive.ResultCode.MRET_ERR_INVALID_NAME == rcode) {
            msg = r.getString(net.zenvalin.android.clnt.R.string.invalidname_msg);
         }
         else if (app.archive.ResultCode.MRET_ERR_DUPLICATE_EMAILADDR == rcode) {
            msg = r.getString(net.zenvalin.android.clnt.R.string.duplicateemail_msg);
         }
         else {
            msg = r.getString(net.zenvalin.android.clnt.R.string.moduserinfofail_msg);
         }
         activity.showAlert(r.getString(net.zenvalin.android.clnt.R.string.fail), msg, 0, true);
      }
   }
}
