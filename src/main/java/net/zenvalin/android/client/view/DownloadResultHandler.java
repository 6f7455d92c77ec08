/*
 * Turns the outcome of a file download into UI actions. As a ResultListener, onResult stores the
 * response and, when asked, copies a successful download to a cache file named after the source.
 * It then posts itself to the activity's list handler, so run executes on that handler's thread.
 * For any result other than pending, run closes the progress display. It then shares or opens the
 * file on success, starts a ProgressPoller for a pending transfer found in the archive store, or
 * on failure deletes the local file and shows a message chosen by result code.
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

/**
 * Handler for the result of downloading a file.
 */
class DownloadResultHandler implements Runnable, ResultListener {
    final SFLPTPFSFileListActivity activity;
    /**
     * Set by the constructor and replaced in onResult; run reads its code without a null check, so
     * it must be non-null by the time run executes.
     */
    BaseResponse result = null;
    String fileName = "";
    /**
     * Local copy of the download; onResult may swap it for the renamed cache file, and run deletes
     * it on failure.
     */
    File file = null;
    /**
     * Enables the rename copy in onResult and makes run share the file instead of opening it.
     */
    boolean openAfter = false;

    DownloadResultHandler(final SFLPTPFSFileListActivity activity,
                          final BaseResponse result, final String fileName, final File file,
                          final boolean displayAfterDownload) {
        this.activity = activity;
        this.result = result;
        // fileName is kept non-null with an empty default, so later baseName calls get a string.
        this.fileName = TextUtil.nonNullOrDefault(fileName, "", false);
        this.file = file;
        this.openAfter = displayAfterDownload;
    }

    @Override
    public ResultCode onResult(NameFilter response) {
        this.result = (BaseResponse) response;
        // The rename step runs only when openAfter is set and the response reports success.
        if (this.openAfter && null != this.result && ResultCode.MRET_SUCCESS.getCode() == this.result.getResCode()) {
            // move the file to a name based on the source file name.
            final String sourceName = (null == this.fileName) ? null : TextUtil.baseName(this.fileName);
            if (null != sourceName && !sourceName.isEmpty()) {
                final File capNameFile = FileUtils.resolveCacheFile(this.activity, this.file, sourceName);
                // This is a reference comparison: the copy is skipped only when resolveCacheFile
                // returns the very same File object.
                if (null != capNameFile && capNameFile != this.file) {
                    // An existing target is reused as is, without comparing its content to the new
                    // download.
                    if (capNameFile.exists()) {
                        this.file = capNameFile;
                    } else {
                        // try and copy the file to the destination to rename it.
                        final CancellableRequest task = new FileTransferTask(this.activity, this.file.getAbsolutePath(),
                                capNameFile.getAbsolutePath(),
                                true, ArchiveStore.getInstance());
                        ((FileTransferTask) task).setOverwrite(true);
                        // Same registration pattern as other transfers: a loading activity cancels
                        // the copy, and execute then runs synchronously on this thread.
                        synchronized (this.activity.mTransferLock) {
                            if (this.activity.isLoading()) {
                                task.cancel();
                            }
                            this.activity.mCurrentTranser = task;
                        }
                        task.execute();

                        // If the copy does not succeed, file keeps pointing at the original
                        // download.
                        if (ResultCode.MRET_SUCCESS.getCode() ==
                                ((BaseResponse) task.getResult()).getResCode()) {
                            this.file = capNameFile;
                        }
                    }
                }
            }
        }

        // Removing earlier posts of this runnable before posting again leaves at most one queued
        // run for this handler.
        this.activity.getListHandler().removeCallbacks(this);
        this.activity.getListHandler().post(this);
        // Success is returned whatever the download's own result code was.
        return ResultCode.MRET_SUCCESS;
    }

    @Override
    public void run() {
        // A pending result leaves the progress dialog open; every other code finishes the fetch
        // state and refreshes the view.
        if (ResultCode.MRET_PENDING.getCode() != this.result.getResCode()) {
            if (ResultCode.MRET_SUCCESS.getCode() == this.result.getResCode() && this.result instanceof FileMetaResponse) {
                final FileMetaResponse fm = (FileMetaResponse) this.result;
                // The size is clamped to fit an int: a 3,000,000,000-byte file sets the progress
                // to 2,147,483,647.
                this.activity.setProgressValue((int) Math.min(fm.getFileSize(), (long) Integer.MAX_VALUE));
            }

            this.activity.dismissProgressDialog();
            this.activity.refreshContentView();
            this.activity.resetFetchState();
        }

        if (ResultCode.MRET_SUCCESS.getCode() == this.result.getResCode()) {
            final File finalFile;

            if (this.result instanceof FileMetaResponse) {
                // We got a file, open it.
                final FileMetaResponse fm = (FileMetaResponse) this.result;

                // With no local file, a temp file is obtained for a name built from the base path
                // and the response's base name, time and size.
                if (null == this.file) {
                    // create temporary file, name it with a more unique name
                    finalFile = AppPrefs.getInstance().getTempFile(this.activity, TempFileManager.getInstance().buildTempFileName(this.activity.getBasePath(), TextUtil.baseName(fm.getFileName()), fm.getFileTime(), fm.getFileSize()));
                } else {
                    finalFile = this.file;
                }
                // The file is marked for deletion when the JVM exits.
                finalFile.deleteOnExit();
                if (this.openAfter) {
                    FileUtils.shareFile(finalFile, this.activity, null);
                } else {
                    FileUtils.openFileWith(finalFile, this.activity, null);
                }
            }
        } else if (ResultCode.MRET_PENDING.getCode() == this.result.getResCode()) {
            // The transfer id is narrowed to short for the lookup. Polling starts only if the
            // lookup succeeds and reports a positive slot; otherwise nothing happens.
            if (this.result instanceof FileMetaResponse) {
                // The short cast keeps only the low 16 bits, so a transfer id of 70000 is looked
                // up as 4464.
                final FileMetaResponse fm = (FileMetaResponse) this.result;
                // create the inquiry info
                final WaitSendInfo wsi = ArchiveStore.getInstance().newRecord();

                // get details of the inquiry
                if (ResultCode.MRET_SUCCESS != ArchiveStore.getInstance().loadRecord(
                        (short) fm.getTransferId(),
                        wsi) || wsi.getFileId() <= 0) {
                }// not expected anything on failure.
                else {
                    // poll the progress of the pending transfer
                    this.activity.getListHandler().post(new ProgressPoller(this.activity, wsi.getFileSize(), wsi.getFileId()));
                }
            }
        } else {
            // Every failure code deletes the local file, which may be the renamed cache copy.
            if (null != this.file) {
                this.file.delete();
            }
            final Resources res = this.activity.getResources();
            final String errMsg;

            // A cancel is reported with a toast naming the file; the other failure codes use
            // alerts.
            if (ResultCode.MRET_ERR_CANCELED.getCode() == this.result.getResCode()) {
                errMsg = this.activity.getString(R.string.downloadcancel_msg_f, TextUtil.baseName(this.fileName));
                Toast.makeText(this.activity, errMsg, Toast.LENGTH_LONG).show();
            } else if (ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == this.result.getResCode()) {
                this.activity.showAlert(res.getString(R.string.status_fail), res
                        .getString(R.string.device_notconnected_msg), 0, true);
            } else if (ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == this.result.getResCode()) {
                this.activity.showAlert(
                        res.getString(R.string.status_fail),
                        res.getString(R.string.zenvalin_file_server_disabled_msg), 0,
                        true);
            } else {
                // Unlisted codes are mapped back to a ResultCode and passed to getErrorMessage
                // with the local file name, or the base name when there is no file.
                ResultCode code = ResultCode.fromCode(this.result.getResCode());

                // perform common error handling
                errMsg = this.activity.getErrorMessage(code, this.fileName,
                        null != this.file ? this.file.getName() : TextUtil.baseName(this.fileName));
                // An empty message from getErrorMessage falls back to the generic download-failure
                // text naming the file.
                this.activity.showAlert(res.getString(R.string.status_fail),
                        errMsg.isEmpty() ? res.getString(R.string.downloadfail_msg_f, TextUtil.baseName(this.fileName)) : errMsg,
                        0, true);
            }
        }
    }
}
