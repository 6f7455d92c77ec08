/*
 * Carries the outcome of a share removal to the UI thread. As a ResultListener, onResult wraps the
 * command's reply in a new instance posted to the activity's handler. run then dismisses the
 * request dialog, resets the fetch state and, for a non-null result, either clears share flags in
 * the visible results or shows an alert matched to the error code.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.FileType;

import java.io.File;
import java.util.List;

class ShareRemovalTask 
implements Runnable, ResultListener
{
    final SFLPTPFSSearchResultActivity activity;

    BaseResponse result = null;
    String path = "";
    /**
     * Not read by run; onResult only copies it into the instance it posts.
     */
    boolean showDialog = false;

    ShareRemovalTask(final SFLPTPFSSearchResultActivity activity_, BaseResponse result_, 
        final String path_, boolean showProgress)
    { 
        activity = activity_; 
        result = result_;
        path = TextUtil.nonNullOrDefault(path_, "", false);
        showDialog = showProgress;
    }

    @Override
    public void run()
    {
        activity.dismissRequestDialog();
        activity.resetFetchState();
        // A null result, as in MediaDownloadTask's final report, stops after the cleanup above.
        if(result != null)
        {
            if(ResultCode.MRET_SUCCESS.getCode() == result.getResCode())
            { 
                if(path != null)
                {
                    // Both the removed path and each directory path get a trailing separator
                    // before the prefix test, so "/a/b" matches "/a/b" and "/a/b/c" but not
                    // "/a/bc".
                    String basePath = path;
                    if(basePath.endsWith(File.separator) == false)
                    { basePath += File.separator; }

                    String fileItemPath, fileItemPath2;
                    List listFileItems = activity.sorter.getResults();
                    NamedTarget fileItem;
                    boolean needUpdate = false;
                    for(int i = 0; i < listFileItems.size(); i++)
                    {
                        fileItem = (NamedTarget)listFileItems.get(i);
                        if(fileItem == null) { continue; }
                        if(fileItem.getTarget() == null) { continue; }
                        // Only directory entries that are currently shared change; file entries
                        // keep their flag.
                        if(FileType.TYPE_DIR == fileItem.getTarget().getState())
                        {
                            fileItemPath = fileItem.getTarget().getName();
                            fileItemPath2 = fileItemPath;

                            if(fileItemPath2.endsWith(File.separator) == false)
                            { fileItemPath2 += File.separator; }

                            if(fileItemPath2.startsWith(basePath))
                            { if(fileItem.getTarget().isShare()) { fileItem.getTarget().setShare(false); needUpdate = true; } }
                        }
                    }
                    // The adapter is refreshed only if at least one flag changed.
                    if(needUpdate)
                    { activity.refreshAdapter(); }
                }
            } 
            else if(ResultCode.MRET_PENDING.getCode() != result.getResCode())
            { 
                activity.dismissAlert();

                String msg = "";
                Resources res = activity.getResources();
                if(ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode())
                { activity.showAlert(res.getString(R.string.notify), res.getString(R.string.rmallsharecancel_msg_f, TextUtil.baseName(path)), 0, true); }
                else if(ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result.getResCode())
                { 
                    activity.showAlert(res.getString(R.string.status_fail), 
                        res.getString(R.string.device_notconnected_msg), 0, true); 
                }
                else if(ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == result.getResCode())
                { 
                    activity.showAlert(res.getString(R.string.status_fail), 
                        res.getString(R.string.zenvalin_file_server_disabled_msg), 0, true); 
                }
                else
                { 
                    // getErrorMessage is tried first, and an empty reply falls back to the
                    // rmallsharefail text.
                    msg = activity.getErrorMessage(ResultCode.fromCode(result.getResCode()), path, path);
                    if(msg.isEmpty())
                    { activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.rmallsharefail_msg_f, path), 0, true); }
                    else
                    { activity.showAlert(res.getString(R.string.status_fail), msg, 0, true); }
                }
            }
        }
    }

    @Override
    public ResultCode onResult(NameFilter msg) {
        // Views are not touched here; the reply is posted to the handler in a new instance. The
        // cast assumes every reply is a BaseResponse, and MRET_SUCCESS is returned regardless of
        // the reply.
        activity.getHandler().post(new ShareRemovalTask(activity, (BaseResponse)msg, path, showDialog));
        return ResultCode.MRET_SUCCESS;
    }
}
