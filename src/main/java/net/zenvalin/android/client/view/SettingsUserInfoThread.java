/*
 * Loads the signed-in user's profile on a background thread through a chain of requests on one
 * channel. The steps are EncKeyRequest for a key, SeedRequest for a session id, LoginCommand, then
 * GetUserInfoCommand for the login id. A canceled step calls refreshView directly from this thread
 * and ends. Other failures post a failure runnable, and success posts ShowModUserInfoRunnable,
 * both through the activity's handler. The channel is released in every path.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.GetUserInfoCommand;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class SettingsUserInfoThread extends Thread {
  final SFLSettingActivity activity;
  SettingsUserInfoThread(SFLSettingActivity a) {
    activity = a;
  }
  public void run() {
    String id = AppPrefs.getInstance().getUserId();
    String pw = AppPrefs.getInstance().getPassword();
    TransferChannel channel = new TransferChannel();
    try {
      channel.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());

      CancellableRequest command = new EncKeyRequest(channel, id);
      // Each step is published under taskLock, so the activity can always reach the request in
      // flight.
      synchronized (activity.taskLock) {
        activity.taskManager = command;
      }
      command.execute();
      NameFilter resp = command.getResponse();
      // A response of any other type goes to the unexpected-result runnable.
      if (resp instanceof PasswordKeyResponse) {
        PasswordKeyResponse pwResp = (PasswordKeyResponse) resp;
        if (ResultCode.MRET_SUCCESS.getCode() != pwResp.getResCode()) {
          if (ResultCode.MRET_ERR_CANCELED.getCode() == pwResp.getResCode()) {
            activity.refreshView();
            return;
          }
          activity.handler.post(new UserInfoInitFailRunnable(this));
          return;
        }

        // The server's key is decrypted with the stored password. The resulting hex text is
        // decoded to bytes and made into a String with the platform default charset, which is
        // passed to login.
        String encKey = TextUtil.cryptTextWithKey(pwResp.getEncKey(), pw, false);
        String tmp = new String(TextUtil.fromHexString(encKey));
        encKey = tmp;

        String sessionId = null;
        CancellableRequest command1 = new SeedRequest(channel);
        synchronized (activity.taskLock) {
          activity.taskManager = command1;
        }
        command1.execute();
        // Any other response type fails this cast and ends in the exception path.
        ValueResponse devResponse = (ValueResponse) command1.getResponse();
        // If the seed step fails, login is skipped and resp below is the seed response. Its code
        // then decides between the cancel and auth-failure branches.
        if (ResultCode.MRET_SUCCESS.getCode() == devResponse.getResCode()) {
          // A null session value becomes an empty string.
          sessionId = TextUtil.nonNullOrDefault(devResponse.getStrValue(), "", false);
          command1 = new LoginCommand(channel, id, pw, encKey, null, sessionId);
          synchronized (activity.taskLock) {
            activity.taskManager = command1;
          }
          command1.execute();
        }
        resp = command1.getResponse();

        if (resp instanceof BaseResponse && ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse) resp).getResCode()) {
          ArrayList userList = new ArrayList();
          // The request asks for a single user, the app's login id.
          userList.add(activity.getApp().getLoginId());
          command = new GetUserInfoCommand(channel, userList, null);
          synchronized (activity.taskLock) {
            activity.taskManager = command;
          }
          command.execute();
          // Same cast rule as the seed step: another type throws and is reported as an exception.
          UserListResponse response = (UserListResponse) command.getResponse();
          if (ResultCode.MRET_ERR_CANCELED.getCode() == response.getResCode()) {
            activity.refreshView();
            return;
          }
          if (ResultCode.MRET_SUCCESS.getCode() != response.getResCode()) {
            activity.handler.post(new UserInfoListFailRunnable(this));
            return;
          }
          // The list, possibly empty, is passed on as is, and ShowModUserInfoRunnable reads only
          // its first entry.
          List list = response.getUsers();
          activity.handler.post(new ShowModUserInfoRunnable(this, list));
        } else if (ResultCode.MRET_ERR_CANCELED.getCode() == ((BaseResponse) resp).getResCode()) {
          // A response of another type fails the cast here and ends in the exception path.
          activity.refreshView();
        } else {
          activity.handler.post(new UserInfoAuthFailRunnable(this));
        }
      } else {
        activity.handler.post(new UserInfoUnexpectedResultRunnable(this));
      }
    } catch (Exception e) {
      e.printStackTrace();
      activity.handler.post(new UserInfoExceptionRunnable(this));
    } finally {
      channel.release();
    }
  }
}
