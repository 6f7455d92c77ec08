/*
 * Turns the result of a file download into UI actions: on success it opens or shares the fetched
 * file, while pending it schedules a progress poller, and on failure it deletes the partial file
 * and reports why. onResult runs on whatever thread delivers the result, first copying the
 * download to a resolved cache file when bCopyFile is set, and then reposts this same instance to
 * the activity handler. run then acts on the stored result on the handler's thread.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.Toast;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.FileTransferTask;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.ArchiveStore;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.android.response.FileMetaResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.WaitSendInfo;

class PTPFSSearchDownloadResultHandler implements Runnable, ResultListener {

    PTPFSSearchDownloadResultHandler(SFLPTPFSSearchResultActivity activity, BaseResponse result, String sourceName, File target, boolean bCopyFile) {
        this.activity = activity;
        this.result = result;
        this.fileName = TextUtil.nonNullOrDefault(sourceName, "", false);
        this.targetFile = target;
        this.overwrite = bCopyFile;
    }

    //
    // implement ResultListener interface
    //

    @Override
    public ResultCode onResult(NameFilter result) {
        // The result is stored on this instance before posting, so run sees the latest response
        // delivered to the listener.
        this.result = (BaseResponse)result;

        if (overwrite && null != this.result && ResultCode.MRET_SUCCESS.getCode() == this.result.getResCode()) {
            File target = null;
            String origin_src_file_name = (null == this.fileName) ? null : TextUtil.baseName(this.fileName); // file name only

            if (null == origin_src_file_name || origin_src_file_name.isEmpty()) {
                // nothing to do
            } else {

                // The copy target is resolved from the cache location and the source base name; a
                // null, or the very same File reference as the download, means there is nothing to
                // copy.
                if (null == (target = FileUtils.resolveCacheFile(activity, this.targetFile, origin_src_file_name)) || this.targetFile == target) {
                    // nothing to do
                } else {

                    // An existing file at the resolved path is used as it is, without copying over
                    // it.
                    if (target.exists()) {
                        this.targetFile = target;
                    } else {
                        // copy the downloaded file to the resolved target
                        CancellableRequest cmd = new FileTransferTask(activity,  this.targetFile.getAbsolutePath(), target.getAbsolutePath(), true, ArchiveStore.getInstance());

                        ((FileTransferTask)cmd).setOverwrite(true);

                        // The copy is registered as mainTask like the other commands, so a cancel
                        // already recorded on the activity is applied to it before execute.
                        synchronized (activity.mainTaskLock) {
                            if (activity.isCanceled()) {
                                cmd.cancel();
                            }
                            activity.mainTask = cmd;
                        }
                        cmd.execute();

                        // If the copy does not succeed, targetFile keeps pointing at the original
                        // download, and that file is the one opened or shared.
                        if (ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse) cmd.getResult()).getResCode()) {
                            this.targetFile = target;
                        }
                    }
                }
            }
        }

        // Removing before posting leaves at most one queued run for this instance, so several
        // quick results, such as pending updates followed by completion, collapse into one run
        // acting on the last stored result.
        this.activity.getHandler().removeCallbacks(this);
        this.activity.getHandler().post(this);

        return ResultCode.MRET_SUCCESS;
    }

    //
    // implement Runnable interface
    //

    @Override
    public void run() {
        // Every final outcome, success or failure, closes the progress UI; a pending result leaves
        // it open.
        if (ResultCode.MRET_PENDING.getCode() != result.getResCode()) {

            if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode() && result instanceof FileMetaResponse) {
                FileMetaResponse pResult = (FileMetaResponse) result;
                // The long size is capped at the largest int value before narrowing.
                activity.setProgressValue((int) Math.min(pResult.getSize(), (long) Integer.MAX_VALUE));
            }

            activity.refreshAdapter();
            activity.dismissProgressDialog();
            activity.resetFetchState();
        }

        if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode()) {
            // Open the newly retrieved file
            File tempFile = null;
            if (result instanceof FileMetaResponse) {

                FileMetaResponse fileMeta = (FileMetaResponse) result;
                // Without a target file, the temp file path is derived from the search keyword,
                // the source base name, the timestamp and the size.
                if (null == targetFile) {
                    tempFile = AppPrefs.getInstance().getTempFile(activity, TempFileManager.getInstance().buildTempFileName(activity.getKeywordText(),
                            TextUtil.baseName(fileMeta.getSourcePath()), fileMeta.getTimestamp(), fileMeta.getSize()));
                } else {
                    tempFile = targetFile;
                }

                // The opened file is marked for deletion when the virtual machine exits.
                tempFile.deleteOnExit();

                // With bCopyFile set the file goes to FileUtils.shareFile; otherwise it is opened
                // through FileUtils.openFileWith.
                if (overwrite) {
                    FileUtils.shareFile(tempFile, activity, null);
                } else {
                    FileUtils.openFileWith(tempFile, activity, null);
                }
            }
        } else if (ResultCode.MRET_PENDING.getCode() == result.getResCode()) {
            // still pending: poll the progress if the store knows the task

            if (result instanceof FileMetaResponse) {
                FileMetaResponse fileMeta = (FileMetaResponse) result;
                WaitSendInfo psInfo = ArchiveStore.getInstance().newRecord();

                // The task id is narrowed to short, so only its low 16 bits select the record; for
                // example 70000 becomes 4464.
                if (ResultCode.MRET_SUCCESS == ArchiveStore.getInstance().loadRecord((short) fileMeta.getTaskId(), psInfo)) {
                    // A poller is scheduled only for a positive slot; it polls that slot with the
                    // record's size as the total.
                    if (psInfo.getFileId() > 0) {
                        activity.getHandler().post(new PTPFSSearchProgressPoller(activity, psInfo.getFileSize(), psInfo.getFileId()));
                    }
                }
            }
        } else {
            if (targetFile != null) // remove the temp file
            {
                targetFile.delete();
            }

            Resources res = activity.getResources();

            // A cancel is reported as a long toast rather than an alert dialog.
            if (ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
                Toast.makeText(activity,
                        res.getString(R.string.downloadcancel_msg_f,
                                TextUtil.baseName(fileName)),
                        Toast.LENGTH_LONG).show();

            } else if (ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result.getResCode()) {
                activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.device_notconnected_msg), 0, true);
            } else if(ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == result.getResCode()) {
                activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.zenvalin_file_server_disabled_msg), 0, true);

            } else {
                // The target's file name, or an empty string when there is no target, goes to
                // getErrorMessage; an empty message falls back to the download-failed text with
                // the source base name.
                String strRet  = activity.getErrorMessage(ResultCode.fromCode(result.getResCode()), fileName,
                        null == targetFile ? "" : targetFile.getName());
                String errmsg = (strRet.isEmpty() ? res.getString(R.string.downloadfail_msg_f, TextUtil.baseName(fileName)): strRet);
                activity.showAlert(res.getString(R.string.status_fail), errmsg, 0, true);
            }
        }
    }

    final SFLPTPFSSearchResultActivity activity;
    BaseResponse result = null;
    String fileName     = "";
    /**
     * onResult may switch this to the resolved cache copy, and it is the file deleted when the
     * download fails.
     */
    File targetFile     = null;

    /**
     * Holds the constructor's bCopyFile flag; it gates both the cache copy in onResult and the
     * choice to share rather than open in run.
     */
    private boolean overwrite = false;

}
