/*
 * Runs on a worker thread to fetch one remote file into targetFile and report the outcome through
 * PTPFSSearchDownloadResultHandler. There are three paths. When verifyExisting is set and a local
 * file already has the expected size, it reports success without connecting. Large image files are
 * fetched as a VGA thumbnail with their own queue record in ArchiveStore. Everything else goes
 * through a DownloadTask. The running command is published as activity.mainTask under
 * mainTaskLock. The finally block always releases the acquired connection and returns the session
 * to a pool, or releases it when no pool is found.
 */
package net.zenvalin.android.client.view;

import java.io.File;
import java.io.FileOutputStream;

import net.zenvalin.android.clnt.command.DownloadTask;
import net.zenvalin.android.clnt.command.GetThumbnailCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.clnt.command.ThumbnailSize;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.ArchiveStore;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.android.response.ByteArrayValue;
import net.zenvalin.android.response.FileMetaResponse;
import net.zenvalin.android.response.ValueResponse;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.WaitSendInfo;

/**
 * Fetches a file from the device and reports the result to the search result activity.
 */
class FileFetchTask extends BaseWorkerThread {
    /**
     * The search result activity supplies the UI handler, mainTaskLock, commLock, the session pool
     * and the device id used by run.
     */
    final SFLPTPFSSearchResultActivity activity;
    private String remotePath = "";


    private File targetFile = null;
    private String itemKey = "";
    private long expectedSize = 0;
    private boolean allowResume = false;
    private boolean verifyExisting = false;

    /**
     * itemKey2 and remotePath are turned into non-null strings here. allowResume and
     * verifyExisting end up equal to the parameters, because those assignments come after the ones
     * that read the app and set false.
     */
    FileFetchTask(SFLPTPFSSearchResultActivity activity, String itemKey2, String sessionId, String sessionKey, int port, String remotePath, File targetFile, long expectedSize, boolean allowResume, boolean verifyExisting) {
        super(activity, sessionId, sessionKey, port);
        this.activity = activity;
        this.allowResume = activity.getApp().isResumeEnabled();
        this.verifyExisting = false;

        itemKey = TextUtil.nonNullOrDefault(itemKey2, "", true);
        this.remotePath = TextUtil.nonNullOrDefault(remotePath, "", false);
        this.targetFile = targetFile;
        this.expectedSize = expectedSize;
        this.allowResume = allowResume;
        this.verifyExisting = verifyExisting;
    }

    @Override
    public void run() {
        FileTransferChannel conn = null;
        Session session = null;

        try {
            new ResultHolder();

            /* short cut: the file is already there with the expected size */
            if (verifyExisting && targetFile.exists() && targetFile.isFile() && targetFile.length() == expectedSize) {
                // This response is built locally and carries MRET_SUCCESS and expectedSize. It is
                // passed to onResult directly on this worker thread with a null resInfo, and no
                // session is opened.
                FileMetaResponse syntheticResponse = new FileMetaResponse();
                syntheticResponse.setResCode(ResultCode.MRET_SUCCESS.getCode());
                syntheticResponse.setSize(expectedSize);

                final PTPFSSearchDownloadResultHandler downloadResultHandler2 = new PTPFSSearchDownloadResultHandler(activity, null, remotePath, targetFile, verifyExisting);
                downloadResultHandler2.onResult(syntheticResponse);

                return;
            }

            ValueResponse timestampInfo = null;

            // before starting a new transfer remove old temp files if they take too much space
            if (100000000L < TempFileManager.getInstance().getTempFilesSize(AppPrefs.getInstance().getTmpDir(activity))) {
                if (!TempFileManager.getInstance().isCleaning()) {
                    TempFileManager.getInstance().startCleanupAsync(AppPrefs.getInstance().getTmpDir(activity), 600000L);
                }
            }

            // timestampInfo is filled by connect; when connect yields no session it is the
            // response posted to the handler to show the error.
            timestampInfo = new ValueResponse();

            session = connect(timestampInfo, false);

            if (null != session) {
                conn = session.getConnection();


                // This is paired with conn.release() in the finally block; conn is non-null only
                // once getConnection has been reached.
                conn.acquire();


                // large images are fetched as a VGA thumbnail instead of the whole file
                String mimeType = FileUtils.getMimeType(FileUtils.getFileExtension(targetFile.getName()));

                SocketCommand respCommand;

                // The thumbnail path is chosen only for a fresh fetch of an image-typed extension
                // of at least 307200 bytes. For example, a 400000-byte image takes this branch,
                // while a 300000-byte image or any file with verifyExisting set uses DownloadTask.
                if (!verifyExisting && mimeType != null && mimeType.startsWith("image") && expectedSize >= 307200L) {
                    final SocketCommand getThumbnailCommand = new GetThumbnailCommand(conn, remotePath, ThumbnailSize.VGA);

                    respCommand = getThumbnailCommand;

                    /* add entry right here to queue */
                    // mark as RUNNING now
                    short jobid = ArchiveStore.getInstance().allocateSlot();
                    // allocateSlot returns a short. A queue record is written only for a positive
                    // id; otherwise the thumbnail is still fetched and reported with that id, but
                    // no progress is stored.
                    if (0 < jobid) {
                        WaitSendInfo waitSendInfo = ArchiveStore.getInstance().newRecord();
                        // The record's name packs the operation, the remote path and the item key,
                        // separated by a newline and a tab.
                        waitSendInfo.setFileName("get\n" + remotePath + "\t" + itemKey);
                        waitSendInfo.setFileId(jobid);
                        waitSendInfo.setLastResult(ResultCode.MRET_PENDING);
                        waitSendInfo.setOffset(0L);
                        waitSendInfo.setActive(true);
                        waitSendInfo.setFileSize(expectedSize);
                        ArchiveStore.getInstance().saveRecord(waitSendInfo);
                    }

                    // This response object is reported twice: first as MRET_PENDING with the job
                    // id, then at the end with the thumbnail's final code.
                    final FileMetaResponse syntheticResponse = new FileMetaResponse();

                    syntheticResponse.setName(TextUtil.baseName(remotePath));
                    syntheticResponse.setSize(expectedSize);
                    syntheticResponse.setJobId(jobid);
                    syntheticResponse.setResCode(ResultCode.MRET_PENDING.getCode());

                    /* report the pending job right away */
                    final PTPFSSearchDownloadResultHandler downloadResultHandler2 = new PTPFSSearchDownloadResultHandler(activity, null, remotePath, targetFile, verifyExisting);
                    downloadResultHandler2.onResult(syntheticResponse);


                    // Publishing the command under mainTaskLock lets the activity reach it. If the
                    // activity already reports isLoading, cancel is called before execute.
                    synchronized (activity.mainTaskLock) {
                        if (activity.isLoading()) {
                            getThumbnailCommand.cancel();
                        }
                        activity.mainTask = getThumbnailCommand;
                    }

                    // The response is read directly after execute returns, in both the thumbnail
                    // and the download branch.
                    getThumbnailCommand.execute();

                    // The same response is read both as a BaseResponse for its code and below as a
                    // ByteArrayValue for the image bytes.
                    int thumbResCode = ((BaseResponse) getThumbnailCommand.getResponse()).getResCode();

                    if (ResultCode.MRET_SUCCESS.getCode() == thumbResCode) {
                        if (0 < jobid) {
                            // Progress goes in two steps on the job's queue entry: half the size
                            // before writing (400000 becomes 200000), then the full size in
                            // finally, only if the write succeeded.
                            ArchiveStore.getInstance().updateShortStats(jobid, expectedSize >> 1, 0L, 0, 0, true, 10L);
                        }
                        // store image data to the target file
                        FileOutputStream out = null;
                        // A write failure is printed and reported below as MRET_ERR_FAIL instead
                        // of the thumbnail command's own code.
                        try {
                            out = new FileOutputStream(targetFile);
                            byte[] data = ((ByteArrayValue) getThumbnailCommand.getResponse()).getBytes();
                            if (data != null) {
                                out.write(data);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            thumbResCode = ResultCode.MRET_ERR_FAIL.getCode();
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Exception ex) {
                                }
                            }
                            if (0 < jobid && ResultCode.MRET_SUCCESS.getCode() == thumbResCode) {
                                ArchiveStore.getInstance().updateShortStats(jobid, expectedSize, 0L, 0, 0, true, 10L);
                            }
                        }
                    }

                    // thumbResCode is the command's own code, or MRET_ERR_FAIL when writing the
                    // file threw.
                    syntheticResponse.setResCode(thumbResCode);
                    downloadResultHandler2.onResult(syntheticResponse);

                } else {
                    // Overwrite is always on, and the reply check follows allowResume. Progress
                    // and the final result reach the UI through the callback handler, not through
                    // synthetic responses as in the thumbnail branch.
                    final DownloadTask task = new DownloadTask(conn, remotePath, targetFile, false, session == null ? 0 : session.getUseCount(), null, 1, 1, ArchiveStore.getInstance());
                    respCommand = task;
                    task.setVerifyReply(allowResume);
                    task.setOverwrite(true);
                    task.setCallback(new PTPFSSearchDownloadResultHandler(activity, null, remotePath, targetFile, verifyExisting));

                    synchronized (activity.mainTaskLock) {
                        if (activity.isLoading()) {
                            task.cancel();
                        }
                        activity.mainTask = task;
                    }

                    task.execute();
                }

                // respCommand is whichever command ran. Only the listed connection-level, cancel
                // and pending codes release the session here; other failures leave it to be
                // returned to a pool in finally.
                int resCode = ((BaseResponse) respCommand.getResponse()).getResCode();
                if (ResultCode.MRET_SUCCESS.getCode() != resCode) {
                    if (ResultCode.MRET_ERR_CANCELED.getCode() == resCode
                            || ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == resCode
                            || ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == resCode
                            || ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == resCode
                            || ResultCode.MRET_ERR_COMMUNICATION.getCode() == resCode
                            || ResultCode.MRET_ERR_PENDING.getCode() == resCode
                            || ResultCode.MRET_PENDING.getCode() == resCode) {
                        // error on session, close it
                        session.release();
                    }
                }
            } else {
                // show the error
                activity.getHandler().post(new PTPFSSearchDownloadResultHandler(activity, timestampInfo, remotePath, targetFile, verifyExisting));
            }
        } catch (Exception err) {
            // error on session, close it
            if (session != null) {
                session.release();
            }

            // Any exception becomes an MRET_ERR_FAIL response carrying the exception message,
            // posted to the activity's handler.
            BaseResponse resInfo = new ValueResponse();

            resInfo.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            resInfo.setResult(err.getMessage());

            activity.getHandler().post(new PTPFSSearchDownloadResultHandler(activity, resInfo, remotePath, targetFile, verifyExisting));
        } finally {
            // release the connection back to manager
            if (conn != null) {
                conn.release();
            }

            if (session != null) {
                // The pool reference is only read under commLock; giveBack runs after the lock is
                // left.
                SessionPool ptpSession = null;
                synchronized (activity.commLock) {
                    ptpSession = activity.ptpSession;
                }

                if (null != ptpSession) {
                    ptpSession.giveBack(session);
                } else {
                    // try to get pool and release back
                    ptpSession = SessionPoolRegistry.getInstance().remove(activity.devInfo.getDevId());
                    if (null != ptpSession) {
                        ptpSession.giveBack(session);
                        SessionPoolRegistry.getInstance().add(ptpSession);
                    } else {
                        session.release();
                    }
                }
            }
        }

    }
}
