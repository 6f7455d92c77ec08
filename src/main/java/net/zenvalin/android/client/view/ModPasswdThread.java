/*
 * Performs a password change on a worker thread as a chain of requests over one TransferChannel:
 * EncKeyRequest, SeedRequest, LoginCommand and finally ModPasswdCommand. Each request is stored in
 * activity.sessionTask under taskLock before it runs, so a cancel can reach it. A failing key,
 * seed or login step posts a ModPasswdResultRunnable with that step's response and an empty id,
 * then stops. When the stored user id equals AppPrefs.getAppName(), no request is sent and success
 * is posted at once. The channel is released in finally.
 */
package net.zenvalin.android.client.view;

class ModPasswdThread extends java.lang.Thread {
   final SFLUserAccountSettingActivity activity;
   private java.lang.String userId = "";
   private android.app.Dialog dialog = null;

   ModPasswdThread(SFLUserAccountSettingActivity a, java.lang.String id, android.app.Dialog dlg) {
      super();
      activity = a;
      // This field is the value given to ModPasswdCommand and AppPrefs.setPassword; the local
      // userid read in run() is used for the key lookup and the login.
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
         activity.uiHandler.post(new net.zenvalin.android.client.view.ModPasswdResultRunnable(activity, rsp, net.zenvalin.android.client.common.AppPrefs.getDefaultAppName(), dialog));
      }
      else {
         net.zenvalin.http.TransferChannel channel = new net.zenvalin.http.TransferChannel();
         try {
            // The address is set once here; every later request in the chain reuses this channel.
            channel.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());
            net.zenvalin.android.clnt.command.CancellableRequest task = new net.zenvalin.android.clnt.command.EncKeyRequest(channel, userid);
            synchronized (activity.taskLock) {
               activity.sessionTask = task;
            }
            task.execute();
            net.zenvalin.response.NameFilter response = task.getResponse();
            if ((response instanceof net.zenvalin.android.response.PasswordKeyResponse)) {
               net.zenvalin.android.response.PasswordKeyResponse pkresp = (net.zenvalin.android.response.PasswordKeyResponse)response;
               // A key response with a failure code ends the chain before the stored password is
               // used.
               if (app.archive.ResultCode.MRET_SUCCESS.getCode() != pkresp.getResCode()) {
                  activity.uiHandler.post(new net.zenvalin.android.client.view.ModPasswdResultRunnable(activity, response, "", dialog));
                  return;
               }
               // The stored password is encrypted with the server's key and the hex result is
               // turned into a string; that string goes to both the login and the modification
               // request.
               String enc = app.archive.TextUtil.cryptTextWithKey(pkresp.getEncKey(), password, false);
               enc = new java.lang.String(app.archive.TextUtil.fromHexString(enc));
               task = new net.zenvalin.android.clnt.command.SeedRequest(channel);
               synchronized (activity.taskLock) {
                  activity.sessionTask = task;
               }
               task.execute();
               // The cast assumes SeedRequest yields a ValueResponse; any other type throws and is
               // reported through the catch block as MRET_ERR_FAIL.
               net.zenvalin.android.response.ValueResponse drsp = (net.zenvalin.android.response.ValueResponse)task.getResponse();
               java.lang.String devid = null;
               if (app.archive.ResultCode.MRET_SUCCESS.getCode() != drsp.getResCode()) {
                  activity.uiHandler.post(new net.zenvalin.android.client.view.ModPasswdResultRunnable(activity, drsp, "", dialog));
                  return;
               }
               // Falls back to an empty device id through nonNullOrDefault.
               devid = app.archive.TextUtil.nonNullOrDefault(drsp.getStrValue(), "", false);
               task = new net.zenvalin.android.clnt.command.LoginCommand(channel, userid, password, enc, null, devid);
               synchronized (activity.taskLock) {
                  activity.sessionTask = task;
               }
               task.execute();
               response = task.getResponse();
               // The login must succeed; a non-BaseResponse is passed on as-is, and the result
               // runnable turns it into MRET_ERR_INVALID_MSG.
               if ((!(response instanceof net.zenvalin.response.BaseResponse)) || (app.archive.ResultCode.MRET_SUCCESS.getCode() != ((net.zenvalin.response.BaseResponse)response).getResCode())) {
                  activity.uiHandler.post(new net.zenvalin.android.client.view.ModPasswdResultRunnable(activity, response, "", dialog));
                  return;
               }
               task = new net.zenvalin.android.clnt.command.ModPasswdCommand(channel, userId, enc);
               synchronized (activity.taskLock) {
                  activity.sessionTask = task;
               }
               task.execute();
               // Only on success are the stored password updated and the notifier's state and time
               // reset to 0; the response is posted in either case, together with the id.
               if (app.archive.ResultCode.MRET_SUCCESS.getCode() == ((net.zenvalin.response.BaseResponse)task.getResponse()).getResCode()) {
                  net.zenvalin.android.client.common.AppPrefs.getInstance().setPassword(userId);
                  net.zenvalin.android.client.common.AppPrefs.getInstance().getNotifier().setState(0);
                  net.zenvalin.android.client.common.AppPrefs.getInstance().getNotifier().setTime(0L);
               }
               activity.uiHandler.post(new net.zenvalin.android.client.view.ModPasswdResultRunnable(activity, task.getResponse(), userId, dialog));
            }
            else {
               // An EncKeyRequest response of another type is posted as-is and ends up as
               // MRET_ERR_INVALID_MSG.
               activity.uiHandler.post(new net.zenvalin.android.client.view.ModPasswdResultRunnable(activity, response, "", dialog));
            }
         }
         catch (java.lang.Exception e) {
            net.zenvalin.android.response.ValueResponse rsp = new net.zenvalin.android.response.ValueResponse();
            rsp.setResCode(app.archive.ResultCode.MRET_ERR_FAIL.getCode());
            e.printStackTrace();
            activity.uiHandler.post(new net.zenvalin.android.client.view.ModPasswdResultRunnable(activity, rsp, "", dialog));
         }
         finally {
            channel.release();
         }
      }
   }
}
