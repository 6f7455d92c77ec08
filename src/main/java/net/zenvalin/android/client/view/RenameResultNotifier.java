/*
 * Reports the outcome of a rename request on the activity's list handler. onResult does not act on
 * the response. It posts a new notifier carrying the response together with the old and new names,
 * the dialog and the reload flag, and run() then does the UI work on the handler's thread. Unlike
 * the delete notifier, run() always dismisses the request dialog and resets fetch state, whatever
 * the result. Error codes map to the cancel, already-exists, peer-missing and server-disabled
 * alerts before falling back to the error-message lookup.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;
import android.content.res.Resources;
import android.widget.Toast;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import app.archive.ResultCode;
import app.archive.TextUtil;

/**
 * Reports a rename result on handler. Success closes the rename dialog and hides the keyboard.
 * Other non-pending codes show an alert and leave the dialog open.
 */
class RenameResultNotifier implements Runnable, ResultListener
{
    final SFLPTPFSFileListActivity activity;
    BaseResponse result = null;
    String oldName = "";
    String newName = "";
    boolean refresh = false;
    Dialog dialog = null;

    /**
     * path and zip become oldName and newName through nonNullOrDefault with an empty default. The
     * last two parameters come in dialog, reload order, and onResult passes them in that same
     * order.
     */
    RenameResultNotifier(final SFLPTPFSFileListActivity owner, final BaseResponse listresult, final String path, final String zip, final Dialog d, final boolean reload)
    {
        activity = owner;
        result = listresult;
        oldName = TextUtil.nonNullOrDefault(path, "", false);
        newName = TextUtil.nonNullOrDefault(zip, "", false);
        refresh = reload;
        dialog = d;
    }

    @Override
    public ResultCode onResult(NameFilter temp)
    {
        // Casts the delivered NameFilter to BaseResponse and copies both names, the dialog and
        // refresh into the posted notifier. It returns before that notifier runs.
        activity.getListHandler().post(new RenameResultNotifier(activity, (BaseResponse)temp, oldName, newName, dialog, refresh));
        return ResultCode.MRET_SUCCESS;
    }

    @Override
    public void run()
    {
        //  progress dialog.
        activity.dismissRequestDialog();

        // Runs on every result, including a null one, and before the optional reload.
        activity.resetFetchState();

        // Reload the directory listing if explicitly requested
        if(refresh)
            activity.onMessageReceived(activity.getBasePath(), activity.getCurrentQuery().getPath());

        //  result processing.
        if(result != null)
        {
            if(ResultCode.MRET_SUCCESS.getCode() == result.getResCode())
            {
                // Without a dialog a success is silent: nothing is dismissed and no alert is
                // shown.
                if(dialog != null)
                {
                    dialog.dismiss();

                    activity.hideKeyboard();
                }
            }
            else if(ResultCode.MRET_PENDING.getCode() != result.getResCode())
            {
                // A pending result skips this block entirely, so no alert appears and the rename
                // dialog stays open.
                activity.dismissAlert();

                Resources rs = activity.getResources();

                if(ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode())
                {
                    activity.showAlert(rs.getString(R.string.notify), rs.getString(R.string.renamefilecancel_msg_f, TextUtil.baseName(oldName)), Toast.LENGTH_SHORT, true);
                }
                else if(ResultCode.MRET_ERR_EXIST_ALREADY.getCode() == result.getResCode())
                {
                    // The already-exists text uses the base name of newName, while every other
                    // message in this block uses oldName.
                    activity.showAlert(rs.getString(R.string.status_fail), rs.getString(R.string.fileexistalready_msg_f, TextUtil.baseName(newName)), Toast.LENGTH_SHORT, true);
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
                    // This uses the two-argument form of getErrorMessage. Empty output falls back to
                    // the rename failure text with the base name of oldName.
                    String strMsg = activity.getErrorMessage(ResultCode.fromCode(result.getResCode()), oldName);
                    activity.showAlert(rs.getString(R.string.status_fail), strMsg.isEmpty() ? rs.getString(R.string.renamefilefail_msg_f, TextUtil.baseName(oldName)) : strMsg, Toast.LENGTH_SHORT, true);
                }
            }
        }
    }
}
