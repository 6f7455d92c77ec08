/*
 * Unshares a local directory from a user through the bound file service. If the service reports
 * users who are no longer referenced, it sends a RemoveFriend request for them over a new channel.
 * onService checks in order: null binder means failure, a non-directory path means an invalid
 * path, and otherwise getFileInfo's result code decides the reply. The network steps are cancelled
 * through UnshareCancelCheck, which reads this task's cancel state. The reply is sent in the
 * finally block on every path, and then any channel created is released.
 */
package net.zenvalin.android.clnt.command;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

public class UnshareDirTask extends BinderTask {
  private String path = "";
  private boolean recursive = false;
  private String user = "";
  /**
   * The same callback is given to requestFileUrl and to RemoveFriend, so one cancel of this task
   * stops either step.
   */
  CancelCallback cancelCheck = new UnshareCancelCheck(this);

  public UnshareDirTask(Context ctx, String folername, String username) {
    super(ctx);
    path = app.archive.TextUtil.nonNullOrDefault(folername, "", true);
    user = username;
  }

  public UnshareDirTask(Context ctx, String folername, boolean isRecursive, String username) {
    super(ctx);
    path = app.archive.TextUtil.nonNullOrDefault(folername, "", true);
    recursive = isRecursive;
    user = username;
  }

  @Override
  protected void onService(net.zenvalin.android.client.common.IPTPFileSvrService binder) {
    net.zenvalin.http.TransferChannel connection = null;
    net.zenvalin.android.response.ValueResponse response = new net.zenvalin.android.response.ValueResponse();
    try {
      if (binder == null) {
        response.setResult("fail to bind to file server");
        response.setResCode(app.archive.ResultCode.MRET_ERR_FAIL.getCode());
      }
      else {
        File file = new File(path);
        if (!file.isDirectory()) {
          response.setResult("Invalid Directory Path");
          response.setResCode(app.archive.ResultCode.MRET_ERR_INVALID_PATH.getCode());
        }
        else {
          app.archive.ResultCode res = app.archive.ResultCode.MRET_SUCCESS;
          // The returned Bundle carries the result code under "RESCODE" and the unreferenced users
          // under "NOREFUSERLIST"; the reply code is taken straight from RESCODE.
          Bundle ret = binder.getFileInfo(path, recursive, user);
          ArrayList nonReferencesUserArray = (ArrayList)ret.getSerializable("NOREFUSERLIST");
          response.setResCode(ret.getInt("RESCODE"));
          if (app.archive.ResultCode.MRET_SUCCESS.getCode() != response.getResCode()) {
            response.setResult("Fail to remove share dirctory from user");
          }
          else {
            response.setResult("Success");

            // A missing list counts as empty, so there is nothing to notify and the reply is plain
            // success.
            int size = (nonReferencesUserArray == null) ? 0 : nonReferencesUserArray.size();
            if (size <= 0) {
              response.setResCode(app.archive.ResultCode.MRET_SUCCESS.getCode());
              response.setResult("Success");
            }
            else {
              connection = new net.zenvalin.http.TransferChannel();
              String devId = net.zenvalin.android.client.common.AppPrefs.getInstance().getNotifier().getDeviceId();
              String gcmRegId = net.zenvalin.android.client.common.AppPrefs.getInstance().getNotifier().getRegistrationId();
              // Host, port and password come from AppPrefs. The device id and registration id are
              // read once and reused for RemoveFriend.
              res = net.zenvalin.android.client.common.MediaUtils
                        .requestFileUrl(connection, net.zenvalin.android.client.common.AppPrefs.getInstance().getAcenterHost(), net.zenvalin.android.client.common.AppPrefs.getInstance().getAcenterPort(),
                                        devId, net.zenvalin.android.client.common.AppPrefs.getInstance().getPassword(), null, cancelCheck);
              // A failed lookup still replies Success, because the unshare itself has already
              // succeeded; only the friend removal is skipped.
              if (app.archive.ResultCode.MRET_SUCCESS != res) {
                response.setResCode(app.archive.ResultCode.MRET_SUCCESS.getCode());
                response.setResult("Success");
              }
              else {
                CancellableRequest cmd = new RemoveFriend(connection, devId, gcmRegId,
                                                    nonReferencesUserArray);
                cmd.setCancelChecker(cancelCheck);
                // The outcome of execute is not inspected; the reply is Success either way.
                cmd.execute();
                response.setResCode(app.archive.ResultCode.MRET_SUCCESS.getCode());
                response.setResult("Success");
              }

            }
          }
        }
      }
    }
    catch (Exception ex) {
      // Any exception, including a failed cast of the user list, becomes MRET_ERR_FAIL with
      // "Fail".
      response.setResult("Fail");
      response.setResCode(app.archive.ResultCode.MRET_ERR_FAIL.getCode());
    }
    finally {
      // The reply is sent before the channel is released, and the release only happens when the
      // friend-removal branch created a channel.
      handleResponse(response);
      if (connection != null) {
        connection.release();
      }
    }
  }

}
