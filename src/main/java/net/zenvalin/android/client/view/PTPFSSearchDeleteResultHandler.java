/*
 * Carries one delete outcome from a background command to the UI thread and applies it to the
 * search-result list. Used as a ResultListener, an instance copies its item name and flags into a
 * new instance holding the response and posts that. Used as a Runnable, it dismisses the progress
 * UI when asked, drops the deleted entry on success and shows an alert for any failure other than
 * pending.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class PTPFSSearchDeleteResultHandler implements Runnable, ResultListener {

    PTPFSSearchDeleteResultHandler(SFLPTPFSSearchResultActivity activity, BaseResponse result, String sourceName, boolean bRefreshUI, boolean bSilentAbort) {
        this.activity = activity;
        this.result = result;
        this.fileName = TextUtil.nonNullOrDefault(sourceName, "", false);
        this.refreshList = bRefreshUI;
        this.silent = bSilentAbort;
    }

    //
    //  implement ResultListener interface
    //

    @Override
    public ResultCode onResult(NameFilter result) {
        // hand the result over to the UI thread in a new handler instance
        activity.getHandler().post(new PTPFSSearchDeleteResultHandler(activity, (BaseResponse)result, fileName, refreshList, silent));

        // The return value is MRET_SUCCESS whatever the response says.
        return ResultCode.MRET_SUCCESS;
    }

    //
    // implement Runnable interface
    //
    @Override
    public void run() {
        List<NamedTarget> listData = null;
        boolean bNeedRefresh = false;

        // Within BatchTransferTask only the closing post sets this flag, so the dialog is
        // dismissed once after the batch, not once per item.
        if(refreshList) {
            activity.dismissProgressDialog();
            activity.resetFetchState();
        }

        // A null result, as in that closing post, skips all list and alert handling.
        if (result != null) {
            if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode()) {

                // The list returned by the sorter is edited in place, and the adapter is refreshed
                // afterwards so the view shows the change.
                listData = activity.sorter.getResults();

                if (null != fileName) {
                    NamedTarget tmp = null;

                    // remove the deleted entry from the list
                    for (int i = 0; i < listData.size(); i++) {
                        tmp = listData.get(i);
                        if (null != tmp && null != tmp.getTarget()) {

                            // Only the first entry whose target name equals the full fileName is
                            // removed; a second entry with the same name stays in the list.
                            if (tmp.getTarget().getName().equals(fileName)) {
                                listData.remove(i);
                                bNeedRefresh = true;
                                break;
                            }
                        }

                    }
                    if (bNeedRefresh) {
                        activity.refreshAdapter();
                    }
                }
            } else {
                if (ResultCode.MRET_PENDING.getCode() == result.getResCode()) {
                    // still pending, nothing to report yet

                } else {

                    activity.dismissRequestDialog();

                    Resources res = activity.getResources();

                    if (ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
                        String errmsg = res.getString(R.string.deletefilecancel_msg_f,
                                TextUtil.baseName(fileName));
                        activity.showAlert(res.getString(R.string.notify), errmsg, 0, true);
                    } else if(ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result.getResCode()) {
                        activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.device_notconnected_msg), 0, true);
                    } else if(ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == result.getResCode()) {
                        activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.zenvalin_file_server_disabled_msg), 0, true);

                    } else {

                        // getErrorMessage supplies a code-specific text; when it returns an empty
                        // string, the generic delete-failed message with the item's base name is
                        // shown instead.
                        String strRet  = activity.getErrorMessage(ResultCode.fromCode(result.getResCode()), fileName, false);
                        String errmsg = (strRet.isEmpty() ? res.getString(R.string.deletefilefail_msg_f, TextUtil.baseName(fileName)): strRet);
                        activity.showAlert(res.getString(R.string.status_fail), errmsg, 0, true);
                    }
                }
            }
        }
    }

    final SFLPTPFSSearchResultActivity activity;
    BaseResponse result = null;
    String fileName     = "";
    boolean refreshList = false;
    boolean silent = false;
}
