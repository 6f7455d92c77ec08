/*
 * Runs the delete-user request off the UI thread and posts a DeleteUserResultRunnable with the
 * outcome to activity.uiHandler. When the stored user id equals AppPrefs.getAppName(), it reports
 * success at once. Otherwise it asks MediaUtils.requestFileUrl for a URL into a StringHolder, then
 * runs a DeleteUserCommand against that URL over the same TransferChannel. The running command is
 * published as activity.sessionTask under taskLock so the cancel listener can stop it. The channel
 * is released in finally on every server path.
 */
package net.zenvalin.android.client.view;

class DeleteUserThread extends java.lang.Thread {
   final SFLUserAccountSettingActivity activity;
   private java.lang.String userId = "";
   private android.app.Dialog dialog = null;

   DeleteUserThread(SFLUserAccountSettingActivity a, java.lang.String id, android.app.Dialog dlg) {
      super();
      activity = a;
      // Normalised once here; the command and the result runnable use this field, not the raw
      // argument.
      userId = app.archive.TextUtil.nonNullOrDefault(id, "", true);
      dialog = dlg;
   }

   @Override
   public void run() {
      java.lang.String userid = net.zenvalin.android.client.common.AppPrefs.getInstance().getUserId();
      java.lang.String password = net.zenvalin.android.client.common.AppPrefs.getInstance().getPassword();
      // This account is answered locally without a server request
      if ((userid != null) && (userid.equals(net.zenvalin.android.client.common.AppPrefs.getAppName()))) {
         net.zenvalin.android.response.ValueResponse rsp = new net.zenvalin.android.response.ValueResponse();
         rsp.setResCode(app.archive.ResultCode.MRET_SUCCESS.getCode());
         // This local success reports the default app name as the id, not the userId field.
         activity.uiHandler.post(new net.zenvalin.android.client.view.DeleteUserResultRunnable(activity, rsp, net.zenvalin.android.client.common.AppPrefs.getDefaultAppName(), dialog));
      }
      else {
         java.lang.String url = "";
         net.zenvalin.http.TransferChannel channel = new net.zenvalin.http.TransferChannel();
         net.zenvalin.store.StringHolder holder = new net.zenvalin.store.StringHolder();
         try {
            app.archive.ResultCode ret = net.zenvalin.android.client.common.MediaUtils.requestFileUrl(channel, activity.getApp().getServerHost(), activity.getApp().getServerPort(), userid, password, holder, activity.listener);
            // A failed URL lookup posts its own code with an empty id and returns before any
            // command is created; finally still releases the channel.
            if (app.archive.ResultCode.MRET_SUCCESS != ret) {
               net.zenvalin.android.response.ValueResponse rsp = new net.zenvalin.android.response.ValueResponse();
               rsp.setResCode(ret.getCode());
               activity.uiHandler.post(new net.zenvalin.android.client.view.DeleteUserResultRunnable(activity, rsp, "", dialog));
               return;
            }
            url = holder.text;
            net.zenvalin.android.clnt.command.CancellableRequest task = new net.zenvalin.android.clnt.command.DeleteUserCommand(channel, userId, url);
            // Published before execute() so that a cancel during the blocking call reaches this
            // task.
            synchronized (activity.taskLock) {
               activity.sessionTask = task;
            }
            task.execute();
            net.zenvalin.response.NameFilter response = task.getResponse();
            net.zenvalin.android.client.view.DeleteUserResultRunnable rst = null;
            // The cast fails for a response that is not a BaseResponse and is reported as a failure below
            if (app.archive.ResultCode.MRET_SUCCESS.getCode() == ((net.zenvalin.response.BaseResponse)response).getResCode()) {
               rst = new net.zenvalin.android.client.view.DeleteUserResultRunnable(activity, response, userId, dialog);
            }
            else {
               rst = new net.zenvalin.android.client.view.DeleteUserResultRunnable(activity, response, userId, dialog);
            }
            activity.uiHandler.post(rst);
         }
         catch (java.lang.Exception e) {
            // Any exception, including a failed response cast, is reported as MRET_ERR_FAIL with
            // an empty id.
            net.zenvalin.android.response.ValueResponse rsp = new net.zenvalin.android.response.ValueResponse();
            rsp.setResCode(app.archive.ResultCode.MRET_ERR_FAIL.getCode());
            e.printStackTrace();
            activity.uiHandler.post(new net.zenvalin.android.client.view.DeleteUserResultRunnable(activity, rsp, "", dialog));
         }
         finally {
            channel.release();
         }
      }
   }
}
