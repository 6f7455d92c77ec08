/*
 * Finishes a device-info change on the UI thread. It ends the foreground page load, optionally
 * refreshes the selected device group, then dismisses the edit dialog on success or shows an alert
 * on failure. ExchangeThread posts it directly. When it is used as a ResultListener, each result
 * is reposted with this instance's message, dialog and refresh flag.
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
 * Applies a command result on uiHandler's thread. As a listener it only posts a new instance
 * carrying the response.
 */
class ExecResultRunnable implements Runnable, ResultListener
{
    final SFLUserDevListActivity activity;
    BaseResponse result = null;
    String message = "";
    boolean refresh = false;
    Dialog dialog = null;

    ExecResultRunnable(SFLUserDevListActivity act, BaseResponse res, String msg, Dialog dlog,
                              boolean reload)
    {
        activity = act;
        result = res;
        message = TextUtil.nonNullOrDefault(msg, "", false);
        this.refresh = reload;
        this.dialog = dlog;
    }

    @Override
    public ResultCode onResult(NameFilter obj)
    {
        activity.uiHandler.post(
            new ExecResultRunnable(activity, (BaseResponse)obj, message, this.dialog, this.refresh));
        return ResultCode.MRET_SUCCESS;
    }

    @Override
    public void run()
    {
        // This call comes first on every run, even with a null result, so the foreground loading
        // state always ends.
        activity.onPageLoadDone(WorkType.FGWORK);

        if (refresh)
        {
            // The message is the device id from ExchangeThread. It is reported before the selected
            // group is refreshed and the list is redrawn.
            activity.onMessageReceived(message, null);
            activity.deviceListAdapter.refreshGroup(activity.selectedDevice, true);
            activity.deviceListAdapter.notifyDataSetChanged();
        }

        if (null != result)
        {
            if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode())
            {
                if (null != dialog)
                {
                    dialog.dismiss();
                }
            }
            else if (ResultCode.MRET_PENDING.getCode() != result.getResCode())
            {
                // This is reached for any code other than success and MRET_PENDING. A pending
                // result leaves the dialog open and shows no alert. Any earlier alert is dismissed
                // before the new one is shown.
                activity.dismissAlert();
                Resources res = activity.getResources();
                if (ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode())
                {
                    activity.showAlert(res.getString(R.string.notify),
                        res.getString(R.string.moddevinfo_cancel_msg), 0, true);
                }
                else
                {
                    activity.showAlert(res.getString(R.string.status_fail),
                        res.getString(R.string.moddevinfo_fail_msg), 0, true);
                }
            }
        }
    }
}
