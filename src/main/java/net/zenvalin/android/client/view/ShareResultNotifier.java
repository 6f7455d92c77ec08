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
 * Posted to handler so that run() shows its dialogs and alerts on that handler's thread. As a
 * ResultListener it does not handle the response itself: it posts a new notifier that carries the
 * response.
 */
class ShareResultNotifier implements Runnable, ResultListener
{
    final SFLPTPFSFileListActivity activity;
    BaseResponse result = null;
    String name = "";
    boolean refresh = false;

    ShareResultNotifier(final SFLPTPFSFileListActivity owner, final BaseResponse listresult, final String path, final boolean reload)
    {
        activity = owner;
        result = listresult;
        name = TextUtil.nonNullOrDefault(path, "", false);
        refresh = reload;
    }

    @Override
    public ResultCode onResult(NameFilter temp)
    {
        // The new instance keeps this one's name and refresh flag and takes the command's response
        // as its result. This listener's own fields stay unchanged.
        activity.getListHandler().post(new ShareResultNotifier(activity, (BaseResponse)temp, name, refresh));
        return ResultCode.MRET_SUCCESS;
    }

    @Override
    public void run()
    {
        //  progress dialog.
        activity.dismissRequestDialog();

        activity.resetFetchState();

        // Reload the directory listing if explicitly requested
        if(refresh)
            activity.onMessageReceived(activity.getBasePath(), activity.getCurrentQuery().getPath());

        //  result processing.
        if(result != null && ResultCode.MRET_SUCCESS.getCode() != result.getResCode() && ResultCode.MRET_PENDING.getCode() != result.getResCode())
        {
            // Only codes other than success and pending get here. A null result, such as the one
            // posted from the finally block of ShareConnectTask, only closes the progress dialog
            // and optionally reloads the list.
            activity.dismissAlert();

            Resources rs = activity.getResources();

            if(ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode())
            {
                activity.showAlert(rs.getString(R.string.notify), rs.getString(R.string.rmallsharecancel_msg_f, TextUtil.baseName(name)), Toast.LENGTH_SHORT, true);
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
                String strMsg = activity.getErrorMessage(ResultCode.fromCode(result.getResCode()), name, name);
                // An empty message from getErrorMessage falls back to the generic share failure
                // text. That text uses the full path, not the base name.
                activity.showAlert(rs.getString(R.string.status_fail), strMsg.isEmpty() ? rs.getString(R.string.rmallsharefail_msg_f, name) : strMsg, Toast.LENGTH_SHORT, true);
            }
        }
    }
}
