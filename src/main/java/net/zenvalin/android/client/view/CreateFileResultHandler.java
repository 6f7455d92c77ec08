/*
 * Delivers the outcome of a create request to the UI. onResult wraps a response in a new handler
 * and posts it to the activity's list handler; CreateFileThread posts one of these directly with
 * its own response. run then closes the request dialog, resets the fetch state and reloads the
 * listing if asked. It picks an alert from the response code.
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

class CreateFileResultHandler implements Runnable, ResultListener {
    final SFLLocalFSFileListActivity activity;
    BaseResponse result = null;
    String path = "";
    boolean refresh = false;
    Dialog dialog = null;

    CreateFileResultHandler(SFLLocalFSFileListActivity activity, BaseResponse baseResponse,
                            String p, Dialog dialog, boolean refresh) {
        this.activity = activity;
        result = baseResponse;
        path = TextUtil.nonNullOrDefault(p,"",false);
        this.refresh = refresh;
        this.dialog = dialog;
    }


    @Override
    public ResultCode onResult(NameFilter nameFilter) {
        // The NameFilter is cast to BaseResponse, so any other type throws ClassCastException.
        // path, dialog and refresh are copied from this instance, so the posted handler reports on
        // the same request.
        activity.getListHandler().post(new CreateFileResultHandler(activity, (BaseResponse) nameFilter, path, dialog, refresh));
        return ResultCode.MRET_SUCCESS;
    }

    @Override
    public void run() {
        activity.dismissRequestDialog();
        activity.resetFetchState();

        if(refresh) {// refresh the file list
            activity.onMessageReceived(activity.getBasePath(), activity.getCurrentQuery().getPath());
        }

        String message;
        // A null result does nothing past the reload. MRET_SUCCESS closes the input dialog if one
        // was given, and MRET_PENDING shows nothing. Every other code first dismisses any open
        // alert.
        if(result != null) {
            if(ResultCode.MRET_SUCCESS.getCode() == result.getResCode()) {
                if(dialog != null) {
                    dialog.dismiss();
                }
            } else if(ResultCode.MRET_PENDING.getCode() != result.getResCode()) {
                activity.dismissAlert();
                Resources res = activity.getResources();
                if(ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
                    activity.showAlert(res.getString(R.string.notify), res.getString(R.string.createfilecancel_msg_f, TextUtil.baseName(path)),0, true);
                } else if(ResultCode.MRET_ERR_EXIST_ALREADY.getCode() == result.getResCode()) {
                    activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.fileexistalready_msg_f, TextUtil.baseName(path)),0, true);
                } else {
                    // Codes without their own branch get their text from getErrorMessage. An empty
                    // string falls back to the generic create-failure message with the base name
                    // of path.
                    ResultCode rc = ResultCode.fromCode(result.getResCode());
                    message = activity.getErrorMessage(rc, path);
                    if(message.isEmpty()) {
                        message = res.getString(R.string.createfilefail_msg_f, TextUtil.baseName(path));
                    }
                    activity.showAlert(res.getString(R.string.status_fail), message,0, true);
                }
            }
        }
    }
}
