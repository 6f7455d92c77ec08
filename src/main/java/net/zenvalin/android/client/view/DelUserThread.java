/*
 * Deletes the signed-in user on a background thread. It reads the stored id and password, gets a
 * key through MediaUtils.requestFileUrl, then runs DeleteUserCommand with that key and the
 * message. Each outcome (success, server code or exception) reaches the UI thread as a
 * DelUserResultRunnable posted on the activity's handler.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.command.DeleteUserCommand;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.StringHolder;

class DelUserThread extends Thread {
  final SFLSettingActivity activity;
  private String message = "";
  private Dialog dialog = null;
  DelUserThread(SFLSettingActivity a, String msg, Dialog dlg) {
    activity = a;
    // A null message becomes an empty string, so the delete command never receives null text.
    message = TextUtil.nonNullOrDefault(msg, "", true);
    dialog = dlg;
  }
  public void run() {
    String id = AppPrefs.getInstance().getUserId();
    String pw = AppPrefs.getInstance().getPassword();
    // When the stored id equals the app name, a success result is posted at once with the default
    // app name as its message. No channel is created and no server request is made on this path.
    if (id != null && id.equals(AppPrefs.getAppName()) == true) {
      ValueResponse resp = new ValueResponse();
      resp.setResCode(ResultCode.MRET_SUCCESS.getCode());
      activity.handler.post(new DelUserResultRunnable(activity, resp, AppPrefs.getDefaultAppName(), dialog));
      return;
    }

    TransferChannel channel = new TransferChannel();
    StringHolder keyHolder = new StringHolder();
    try {
      ResultCode rc = MediaUtils.requestFileUrl(channel, activity.getApp().getServerHost()
        , activity.getApp().getServerPort(), id, pw, keyHolder, activity.taskListener);
      if (ResultCode.MRET_SUCCESS != rc) {
        ValueResponse resp = new ValueResponse();
        resp.setResCode(rc.getCode());
        activity.handler.post(new DelUserResultRunnable(activity, resp, "", dialog));
        return;
      }

      // keyHolder was filled through requestFileUrl, and its text becomes the key for the delete
      // command.
      CancellableRequest command = new DeleteUserCommand(channel, message, keyHolder.text);
      // Stored under taskLock so the activity can reach the running command; the result runnable
      // clears it under the same lock.
      synchronized (activity.taskLock) {
        activity.taskManager = command;
      }
      command.execute();
      // A response of another type fails this cast and ends in the failure path.
      ((BaseResponse) command.getResponse()).getResCode();

      activity.handler.post(new DelUserResultRunnable(activity, command.getResponse(), message, dialog));
    } catch (Exception e) {
      ValueResponse resp = new ValueResponse();
      resp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
      e.printStackTrace();
      activity.handler.post(new DelUserResultRunnable(activity, resp, "", dialog));
    } finally {
      // Runs after both the early return on a failed key request and the normal path, so the
      // channel is always released once it exists.
      channel.release();
    }
  }
}
