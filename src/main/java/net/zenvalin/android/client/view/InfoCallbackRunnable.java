/*
 * Delivers the result of a file-info request to the search activity on its main thread. As a
 * ResultListener it receives the reply from the command and posts a fresh copy carrying that reply
 * to the main handler. As a Runnable it then clears the busy state if asked, runs the onStart hook
 * and branches on the result code. Subclasses override onStart and onSuccess; onCancelled shows a
 * toast and onError an alert, both naming the file by its base name.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.Toast;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class InfoCallbackRunnable implements Runnable, ResultListener
{
    final SFLPTPFSSearchResultActivity activity;

    /**
     * Null means there is no result to report, and run() then performs only the busy and hook
     * steps.
     */
    BaseResponse info = null;
    String path = "";
    boolean showBusy = false;
    boolean runHook = false;

    InfoCallbackRunnable(SFLPTPFSSearchResultActivity activity, BaseResponse info, String path, boolean showBusy, boolean runHook)
    {
        this.activity = activity;
        this.info = info;
        this.path = TextUtil.nonNullOrDefault(path, "", false);
        this.showBusy = showBusy;
        this.runHook = runHook;
    }

    @Override
    public ResultCode onResult(NameFilter result)
    {
        // A new instance is posted instead of this one so the work runs on the main thread with
        // the same path and flags. The command is always answered with MRET_SUCCESS.
        activity.getMainHandler().post(new InfoCallbackRunnable(activity, (BaseResponse)result, this.path, this.showBusy, this.runHook));

        return ResultCode.MRET_SUCCESS;
    }

    //------------------------------------------------------------------------------------------
    protected void onStart()
    {
        //
        //  Hook for subclasses, run on the main thread when runHook is set.
        //
    }

    protected void onSuccess(BaseResponse info)
    {
        //
        //  Override this if you have something to do right after information retrieved successfully.
        //
    }

    protected void onCancelled(BaseResponse error)
    {
        Resources res = activity.getResources();

        Toast.makeText(activity,
                       res.getString(R.string.getfileinfo_cancel_msg_f, TextUtil.baseName(path)),
                       Toast.LENGTH_LONG).show();
    }

    protected void onError(BaseResponse error)
    {
        Resources res = activity.getResources();

        activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.getfileinfo_fail_msg_f,
                           TextUtil.baseName(path)), 0, true);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void run()
    {
        if (this.showBusy) {
            activity.dismissRequestDialog();
            activity.resetFetchState();
        }

        if (this.runHook) {
            onStart();
        }

        if (this.info != null) {
            if (ResultCode.MRET_SUCCESS.getCode() == this.info.getResCode()) {
                onSuccess(this.info);
            } else if (ResultCode.MRET_PENDING.getCode() != this.info.getResCode()) {
                activity.dismissAlert();
                if (ResultCode.MRET_ERR_CANCELED.getCode() == this.info.getResCode()) {
                    onCancelled(this.info);
                } else {
                    onError(this.info);
                }
            }
        }
    }
}
