/*
 * Loads one page of a remote directory listing on a worker thread, making at most two attempts.
 * Each attempt gets a session, locks its channel, registers a ListDirCommand as the activity's
 * current transfer and runs it. On success, folder entries are tagged with ids from
 * StorageLocations and the response reaches the list handler in a FileListResultRunnable. A
 * first-attempt failure is retried unless its code is treated as final, and on the second attempt
 * each path posts one result. Each attempt's finally releases the channel and returns the session
 * to a pool.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.clnt.command.ListDirCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;

/**
 * NetworkThread to fetch a file listing from device
 */
class FileListLoadThread extends RequestThread {
    final SFLPTPFSFileListActivity activity;
    private String targetPath = "";
    private String localPath = "";
    private int startIndex = -1;
    private int count = -1;
    private SortOrder sortType = SortOrder.SortNone;
    private boolean showHidden = true;
    private boolean isOffline = false;
    private String filter = null;

    FileListLoadThread(SFLPTPFSFileListActivity activity, String startPath, String serverId, String accessToken,
                       int pathFlags, String targetPath, int position, int offset, SortOrder sortType, boolean showHidden, String filter) {
        super(activity, serverId, accessToken, pathFlags);
        this.activity = activity;
        this.localPath = TextUtil.nonNullOrDefault(startPath, "", true);
        this.targetPath = TextUtil.nonNullOrDefault(targetPath, "", true);
        // position and offset are handed to ListDirCommand as the start index and entry count of
        // the requested page.
        this.startIndex = position;
        this.count = offset;
        this.sortType = sortType;
        this.showHidden = showHidden;
        this.filter = filter;
        this.isOffline = !AppPrefs.getInstance().isShowHiddenFile();
    }

    @Override
    public void run() {
        SessionPool pool;
        FileTransferChannel connection = null;
        Session session = null;
        ValueResponse fileResponse;
        // two attempts; only the last one reports a retryable failure
        for (int i = 0; i < 2; i++) {
            try {
                fileResponse = new ValueResponse();
                session = this.connect(fileResponse);
                if (session != null) {
                    connection = session.getConnection();
                    connection.acquire();
                    connection.setPriority((short) 32);
                    SocketCommand task = new ListDirCommand(connection, this.targetPath, this.startIndex, this.count, this.sortType, this.showHidden, this.isOffline);
                    task.setVerifyReply(true);
                    ((ListDirCommand) task).setFilter(this.filter);
                    // Storing the task under mTransferLock makes it the transfer the activity can
                    // reach; if isLoading is already true, the same flag isStopped reports, the
                    // task is cancelled before execute.
                    synchronized (activity.mTransferLock) {
                        if (activity.isLoading()) task.cancel();
                        activity.mCurrentTranser = task;
                    }
                    task.execute();

                    int code = ((BaseResponse) task.getResponse()).getResCode();
                    if (ResultCode.MRET_SUCCESS.getCode() == code) {
                        if (task.getResponse() instanceof DirectoryListResponse) {
                            // Only DirectoryEntryResponse entries whose state is TYPE_DIR get a
                            // position: the id StorageLocations holds for the account, server,
                            // base path and the child path joined from targetPath and the entry
                            // name.
                            for (FileEntryResponse entry : (List<FileEntryResponse>) ((DirectoryListResponse) task.getResponse()).getList()) {
                                if (entry instanceof DirectoryEntryResponse) {
                                    DirectoryEntryResponse dirEntry = (DirectoryEntryResponse) entry;
                                    if (FileType.TYPE_DIR == dirEntry.getState()) {
                                        dirEntry.setPosition(StorageLocations.getInstance().lookupId(activity.getApp().getAccountId(), activity.getServerId(), activity.getBasePath(), TextUtil.joinPath(this.targetPath, dirEntry.getName())));
                                    }
                                }
                            }
                        }
                        activity.getListHandler().post(new FileListResultRunnable(activity, (BaseResponse) task.getResponse(), this.targetPath, this.sortType, this.showHidden, this.filter));
                        // Returning inside try still runs the finally block, which releases the
                        // channel and returns the session to its pool.
                        return;
                    } else {
                        if (ResultCode.MRET_ERR_CANCELED.getCode() == code ||
                                ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == code ||
                                ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == code ||
                                ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == code ||
                                ResultCode.MRET_ERR_COMMUNICATION.getCode() == code ||
                                ResultCode.MRET_ERR_PENDING.getCode() == code ||
                                ResultCode.MRET_PENDING.getCode() == code
                        ) {
                            // Codes meaning the request did not get through release the session;
                            // the finally block then hands it to a pool as usual.
                            session.release();
                        }
                        // A first-attempt failure loops again unless it is a cancel. Example:
                        // MRET_ERR_COMMUNICATION on attempt 0 releases the session and retries;
                        // the same code on attempt 1 is posted to the UI.
                        if (i >= 1 || ResultCode.MRET_ERR_CANCELED.getCode() == code) {
                            activity.getListHandler().post(new FileListResultRunnable(activity, (BaseResponse) task.getResponse(), this.targetPath, this.sortType, this.showHidden, this.filter));
                            return;
                        }
                    }
                } else {
                    // Without a session, these connect errors are final even on the first attempt;
                    // any other code from connect gets one more try.
                    if (i >= 1 ||
                            ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == fileResponse.getResCode() ||
                            ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == fileResponse.getResCode() ||
                            ResultCode.MRET_ERR_SOCKET_FAIL.getCode() == fileResponse.getResCode() ||
                            ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == fileResponse.getResCode() ||
                            ResultCode.MRET_ERR_CANCELED.getCode() == fileResponse.getResCode() ||
                            ResultCode.MRET_ERR_OUTOFDATA.getCode() == fileResponse.getResCode()
                    ) {
                        activity.getListHandler().post(new FileListResultRunnable(activity, fileResponse, this.targetPath, this.sortType, this.showHidden, this.filter));
                        return;
                    }
                }
            } catch (Exception e) {
                // The exception is reported as MRET_ERR_FAIL with its message, but only on the
                // second attempt; a first-attempt exception leads straight to the retry.
                fileResponse = new ValueResponse();
                fileResponse.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                fileResponse.setResult(e.getMessage());
                if (session != null) session.release();
                if (i >= 1)
                    activity.getListHandler().post(new FileListResultRunnable(activity, fileResponse, this.targetPath, this.sortType, this.showHidden, this.filter));
            } finally {
                if (connection != null) connection.release();
                // Cleared every attempt so a retry that fails before getting a channel does not
                // release the previous one again.
                connection = null;
                // The session goes back to the activity's pool read under mConnectionLock, else to
                // the device's registry pool, which is borrowed and re-added, else it is released.
                if (session != null) {
                    synchronized (activity.mConnectionLock) {
                        pool = activity.mConnection;
                    }
                    if (pool != null) {
                        pool.giveBack(session);
                    } else {
                        pool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
                        if (pool != null) {
                            pool.giveBack(session);
                            SessionPoolRegistry.getInstance().add(pool);
                        } else session.release();
                    }
                }
            }
        }
    }
}
