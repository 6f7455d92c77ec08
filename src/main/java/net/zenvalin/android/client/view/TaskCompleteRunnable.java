/*
 * Completion callback for the listing started by the save button. It closes the request dialog and
 * reads the refresh controller's result. It then either finishes the history activity on success
 * or shows a failure notice.
 */
package net.zenvalin.android.client.view;

import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.response.BaseResponse;

class TaskCompleteRunnable implements Runnable {
  final SubJobActionClickListener parent;

  TaskCompleteRunnable(SubJobActionClickListener listener) {
    parent = listener;
    return;
  }

  @Override
  public void run() {
    parent.activity.dismissRequestDialog();
    BaseResponse response = parent.activity.refreshController.getResult();
    // Any result code other than MRET_SUCCESS, once converted by fromCode, keeps the activity open
    // with the notice.
    if (ResultCode.MRET_SUCCESS != ResultCode.fromCode(response.getResCode())) {
      new android.app.AlertDialog.Builder(parent.activity).setTitle(R.string.notify)
          .setMessage(
              Html.fromHtml(parent.activity.getResources().getString(R.string.goto_fail_msg)))
          .setPositiveButton(R.string.ok, null).show();
    } else {
      parent.activity.finish();
    }
    return;
  }
}
