/*
 * Carries a create result from the worker to the UI thread and turns it into dialogs. As a
 * ResultListener, onResult wraps the command's response in a new instance and posts it to the list
 * handler. As a Runnable, run clears the request state, refreshes the listing when asked, and
 * shows an alert for each failure code other than pending.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;
import android.content.res.Resources;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/**
 * Hands a create result over to the UI thread and reports failures to the user.
 */
class TransferResultHandler implements Runnable, ResultListener {
    final SFLPTPFSFileListActivity activity;
    BaseResponse result = null;
    String name = "";
    boolean refresh = false;
    Dialog dialog = null;

    TransferResultHandler(SFLPTPFSFileListActivity activity, BaseResponse result, String name, Dialog progressDialog, boolean needsRefresh) {
        this.activity = activity;
        this.result = result;
        this.name = TextUtil.nonNullOrDefault(name, "", false);
        this.refresh = needsRefresh;
        this.dialog = progressDialog;
    }

    @Override
    public ResultCode onResult(NameFilter result) {
        // The posted copy keeps this instance's name, dialog and refresh flag; MRET_SUCCESS is
        // returned whatever the response holds.
        this.activity.getListHandler().post(new TransferResultHandler(this.activity, (BaseResponse) result, this.name, this.dialog, this.refresh));
        return ResultCode.MRET_SUCCESS;
    }

    @Override
    public void run() {
        // These steps run for every instance, including those with a null result, which do nothing
        // more.
        activity.dismissRequestDialog();
        activity.resetFetchState();
        if (this.refresh) activity.onMessageReceived(activity.getBasePath(), activity.getCurrentQuery().getPath());
        if (this.result != null) {
            if (ResultCode.MRET_SUCCESS.getCode() == this.result.getResCode()) {
                // On success only a supplied dialog is closed and the keyboard hidden; with no
                // dialog, nothing else is shown.
                if (this.dialog != null) {
                    this.dialog.dismiss();
                    activity.hideKeyboard();
                }
            } else if (ResultCode.MRET_PENDING.getCode() != this.result.getResCode()) {
                activity.dismissAlert();
                Resources res = this.activity.getResources();
                if (ResultCode.MRET_ERR_CANCELED.getCode() == this.result.getResCode()) {
                    activity.showAlert(res.getString(R.string.notify), res.getString(R.string.createfilecancel_msg_f, TextUtil.baseName(this.name)), 0, true);
                } else if (ResultCode.MRET_ERR_EXIST_ALREADY.getCode() == this.result.getResCode()) {
                    activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.fileexistalready_msg_f, TextUtil.baseName(this.name)), 0, true);
                } else if (ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == this.result.getResCode()) {
                    activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.device_notconnected_msg), 0, true);
                } else if (ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == this.result.getResCode()) {
                    activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.zenvalin_file_server_disabled_msg), 0, true);
                } else {
                    // Codes without their own message ask the activity for one; an empty string
                    // falls back to the generic create-failure text with the base name of the
                    // path.
                    String err = activity.getErrorMessage(ResultCode.fromCode(this.result.getResCode()), this.name);
                    activity.showAlert(res.getString(R.string.status_fail), err.isEmpty() ? res.getString(R.string.createfilefail_msg_f, TextUtil.baseName(this.name)) : err, 0, true);
                }
            }
        }
    }
}
