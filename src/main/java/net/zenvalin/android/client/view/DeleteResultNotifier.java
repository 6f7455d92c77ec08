/*
 * Reports the outcome of a delete request on the activity's list handler. onResult does not act on
 * the response directly. It wraps the response in a fresh notifier that carries the same name and
 * flags, and posts that notifier, so run() does its dialog, reload and alert work on the handler's
 * thread. run() shows nothing for a null, success or pending result. Any other code picks a single
 * alert: the error-message lookup comes first, then the cancel, peer-missing and server-disabled
 * branches, then a generic failure.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.Toast;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import app.archive.ResultCode;
import app.archive.TextUtil;

/**
 * Reports a delete result on handler. refresh controls closing the progress dialog and reloadList
 * controls reloading the listing. multiple switches to the multi-file texts and long toasts.
 */
class DeleteResultNotifier implements Runnable, ResultListener
{
    final SFLPTPFSFileListActivity activity;
    BaseResponse result = null;
    String name = "";
    boolean refresh = false;
    boolean reloadList = false;
    boolean multiple = false;
    boolean confirm = false;

    /**
     * path passes through TextUtil.nonNullOrDefault with an empty default before it is kept as
     * name, so later formatting works on that value rather than on the raw argument.
     */
    DeleteResultNotifier(final SFLPTPFSFileListActivity owner, final BaseResponse listresult, final String path, final boolean reload, boolean reloadFileList, boolean confirm, boolean multiple)
    {
        activity = owner;
        result = listresult;
        name = TextUtil.nonNullOrDefault(path, "", false);
        refresh = reload;

        reloadList = reloadFileList;
        this.multiple = multiple;
        this.confirm = confirm;
    }

    @Override
    public ResultCode onResult(NameFilter temp)
    {
        // The delivered NameFilter is cast to BaseResponse. The new notifier copies name and every
        // flag, so the posted run() behaves as this instance was set up. MRET_SUCCESS is returned
        // right after posting, before that run() executes.
        activity.getListHandler().post(new DeleteResultNotifier(activity, (BaseResponse)temp, name, refresh, reloadList, confirm, multiple));
        return ResultCode.MRET_SUCCESS;
    }

    @Override
    public void run()
    {
        //  progress dialog.
        if(refresh)
        {
            // Runs only when refresh is set, and before any reload or alert.
            activity.dismissRequestDialog();
            activity.resetFetchState();
        }

        // Reload the directory listing if explicitly requested
        if(reloadList)
            activity.onMessageReceived(activity.getBasePath(), activity.getCurrentQuery().getPath());

        //  result processing.
        if(result != null && ResultCode.MRET_SUCCESS.getCode() != result.getResCode() && ResultCode.MRET_PENDING.getCode() != result.getResCode())
        {
            // Any alert already showing is dismissed so that the new one replaces it.
            activity.dismissAlert();

            Resources rs = activity.getResources();

            String strMsg;

            // getErrorMessage is given confirm or multiple here. A non-empty message takes
            // precedence over the cancel and error branches below.
            if( !(strMsg = activity.getErrorMessage(ResultCode.fromCode(result.getResCode()), name, confirm || multiple)).isEmpty() )
            {
                // The toast length follows multiple: a batch delete gets LENGTH_LONG and a single
                // file gets LENGTH_SHORT, even for the same lookup message.
                activity.showAlert(rs.getString(R.string.status_fail), strMsg, multiple? Toast.LENGTH_LONG: Toast.LENGTH_SHORT, true);
            }
            else if(ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode())
            {
                // Cancellation uses the notify title rather than status_fail. The single-file text
                // is formatted with TextUtil.baseName(name) instead of the full path.
                if(multiple)
                    activity.showAlert(rs.getString(R.string.notify), rs.getString(R.string.deletemultifilecancel_msg), Toast.LENGTH_LONG, true);
                else
                activity.showAlert(rs.getString(R.string.notify), rs.getString(R.string.deletefilecancel_msg_f, TextUtil.baseName(name)), Toast.LENGTH_SHORT, true);
            }
            else if(ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result.getResCode())
            {
                activity.showAlert(rs.getString(R.string.status_fail), rs.getString(R.string.device_notconnected_msg), Toast.LENGTH_SHORT, true);
            }
            else if(ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == result.getResCode())
            {
                activity.showAlert(rs.getString(R.string.status_fail), rs.getString(R.string.zenvalin_file_server_disabled_msg), Toast.LENGTH_SHORT, true);
            }
            else
            {
                // Generic failure for any code not handled above. It keeps the same
                // long-for-batch, short-for-single toast rule as the lookup branch.
                if(multiple)
                    activity.showAlert(rs.getString(R.string.status_fail), rs.getString(R.string.deletemultifilefail_msg), Toast.LENGTH_LONG, true);
                else
                activity.showAlert(rs.getString(R.string.status_fail), rs.getString(R.string.deletefilefail_msg_f, TextUtil.baseName(name)), Toast.LENGTH_SHORT, true);
            }
        }
    }
}
