/*
 * Loads the logged-in user's profile on a worker thread so the edit dialog can be prefilled. Over
 * one TransferChannel it runs EncKeyRequest, SeedRequest, LoginCommand and GetUserInfoCommand.
 * Each is stored in activity.sessionTask under taskLock before execute(), so a cancel can stop it.
 * A cancelled step calls activity.scheduleUiUpdate(), other failures post one of
 * UserInfoFailRunnableA to E, and success posts UserInfoEditDialogRunnable with the returned list.
 * The channel is released in finally.
 */
package net.zenvalin.android.client.view;

class UserInfoFetchThread extends java.lang.Thread {
   final SFLUserAccountSettingActivity activity;

   UserInfoFetchThread(SFLUserAccountSettingActivity a) {
      super();
      activity = a;
   }

   @Override
   public void run() {
      // Credentials come from AppPrefs at run time, not from the activity.
      String userid = net.zenvalin.android.client.common.AppPrefs.getInstance().getUserId();
      String password = net.zenvalin.android.client.common.AppPrefs.getInstance().getPassword();
      net.zenvalin.http.TransferChannel channel = new net.zenvalin.http.TransferChannel();
      try {
         channel.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());
         net.zenvalin.android.clnt.command.CancellableRequest task = new net.zenvalin.android.clnt.command.EncKeyRequest(channel, userid);
         synchronized (activity.taskLock) {
            activity.sessionTask = task;
         }
         task.execute();
         net.zenvalin.response.NameFilter response = task.getResponse();
         if ((response instanceof net.zenvalin.android.response.PasswordKeyResponse)) {
            net.zenvalin.android.response.PasswordKeyResponse pkresp = (net.zenvalin.android.response.PasswordKeyResponse)response;
            if (app.archive.ResultCode.MRET_SUCCESS.getCode() == pkresp.getResCode()) {
               // The stored password is encrypted with the server key and hex-decoded; the result
               // is passed to LoginCommand.
               String enc = app.archive.TextUtil.cryptTextWithKey(pkresp.getEncKey(), password, false);
               enc = new java.lang.String(app.archive.TextUtil.fromHexString(enc));
               task = new net.zenvalin.android.clnt.command.SeedRequest(channel);
               synchronized (activity.taskLock) {
                  activity.sessionTask = task;
               }
               task.execute();
               // The cast assumes a ValueResponse; another type throws into the catch block and
               // posts UserInfoFailRunnableE.
               net.zenvalin.android.response.ValueResponse drsp = (net.zenvalin.android.response.ValueResponse)task.getResponse();
               java.lang.String devid = null;
               if (app.archive.ResultCode.MRET_SUCCESS.getCode() == drsp.getResCode()) {
                  devid = app.archive.TextUtil.nonNullOrDefault(drsp.getStrValue(), "", false);
                  task = new net.zenvalin.android.clnt.command.LoginCommand(channel, userid, password, enc, null, devid);
                  synchronized (activity.taskLock) {
                     activity.sessionTask = task;
                  }
                  task.execute();
               }
               response = task.getResponse();
               if (((response instanceof net.zenvalin.response.BaseResponse)) && (app.archive.ResultCode.MRET_SUCCESS.getCode() == ((net.zenvalin.response.BaseResponse)response).getResCode())) {
                  java.util.ArrayList users = new java.util.ArrayList();
                  // Requests info for a one-element list holding the app's login id.
                  users.add(activity.getApp().getLoginId());
                  task = new net.zenvalin.android.clnt.command.GetUserInfoCommand(channel, users, null);
                  synchronized (activity.taskLock) {
                     activity.sessionTask = task;
                  }
                  task.execute();
                  net.zenvalin.android.response.UserListResponse lresp = (net.zenvalin.android.response.UserListResponse)task.getResponse();
                  // A cancelled lookup schedules a UI update instead of showing a failure.
                  if (app.archive.ResultCode.MRET_ERR_CANCELED.getCode() == lresp.getResCode()) {
                     activity.scheduleUiUpdate();
                     return;
                  }
                  if (app.archive.ResultCode.MRET_SUCCESS.getCode() != lresp.getResCode()) {
                     activity.uiHandler.post(new net.zenvalin.android.client.view.UserInfoFailRunnableD(this));
                     return;
                  }
                  // The list goes to the UI thread as returned; an empty list opens the dialog
                  // with blank fields.
                  final java.util.List infolist = lresp.getUsers();
                  activity.uiHandler.post(new net.zenvalin.android.client.view.UserInfoEditDialogRunnable(this, infolist));
               }
               else if (app.archive.ResultCode.MRET_ERR_CANCELED.getCode() == ((net.zenvalin.response.BaseResponse)response).getResCode()) {
                  activity.scheduleUiUpdate();
               }
               else {
                  activity.uiHandler.post(new net.zenvalin.android.client.view.UserInfoFailRunnableC(this));
               }
            }
            else if (app.archive.ResultCode.MRET_ERR_CANCELED.getCode() == pkresp.getResCode()) {
               activity.scheduleUiUpdate();
            }
            else {
               activity.uiHandler.post(new net.zenvalin.android.client.view.UserInfoFailRunnableB(this));
            }
         }
         else {
            activity.uiHandler.post(new net.zenvalin.android.client.view.UserInfoFailRunnableA(this));
         }
      }
      catch (java.lang.Exception e) {
         // The stack trace is printed and the generic failure alert is posted.
         e.printStackTrace();
         activity.uiHandler.post(new net.zenvalin.android.client.view.UserInfoFailRunnableE(this));
      }
      finally {
         channel.release();
      }
   }
}
