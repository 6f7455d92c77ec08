/*
 * Reports a finished delete-user request on the UI thread, posted through the activity's handler.
 * It clears the activity's in-flight request, closes the progress dialog and shows a success or
 * failure alert. The constructor turns any response that is not a BaseResponse into one holding
 * MRET_ERR_INVALID_MSG, so run always has a code to compare.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;
import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class DelUserResultRunnable implements Runnable {
  final SFLSettingActivity activity;
  BaseResponse response = null;
  String message = "";
  Dialog dialog = null;
  protected DelUserResultRunnable(SFLSettingActivity a, NameFilter resp, String msg, Dialog dlg) {
    activity = a;
    if (resp instanceof BaseResponse) {
      response = (BaseResponse) resp;
    } else {
      ValueResponse inst = new ValueResponse();
      inst.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
      response = inst;
    }
    message = msg;
    dialog = dlg;
  }
  public void run() {
    // Cleared under taskLock, the lock DelUserThread holds when it stores the command, so the two
    // writes cannot interleave.
    synchronized (activity.taskLock) {
      activity.taskManager = null;
    }
    activity.dismissRequestDialog();
    if (response.getResCode() == ResultCode.MRET_SUCCESS.getCode()) {
      Resources res = activity.getResources();
      activity.showAlert(res.getString(R.string.success), res.getString(R.string.delusersuccess_msg), 7, true);
      // The password dialog is closed only on success and is left open on failure.
      if (dialog != null) {
        dialog.dismiss();
      }
    } else {
      Resources res = activity.getResources();
      // Invalid user, invalid password and same password each get their own text. Any other code,
      // such as MRET_ERR_FAIL from an exception or MRET_ERR_INVALID_MSG from the constructor,
      // shows the generic failure text.
      ResultCode code = ResultCode.fromCode(response.getResCode());
      String errMsg;
      if (ResultCode.MRET_ERR_INVALID_USER == code) {
        errMsg = res.getString(R.string.invalidid_msg);
      } else if (ResultCode.MRET_ERR_INVALID_PASSWD == code) {
        errMsg = res.getString(R.string.invalidpw_msg);
      } else if (ResultCode.MRET_ERR_SAME_PASSWD == code) {
        errMsg = res.getString(R.string.modpasswdfail_samepassword_msg);
      } else {
        errMsg = res.getString(R.string.modpasswdfail_msg);
      }
      activity.showAlert(res.getString(R.string.fail), errMsg, 0, true);
    }
  }
}
