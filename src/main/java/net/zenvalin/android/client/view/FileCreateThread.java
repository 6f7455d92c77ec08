/*
 * Creates a folder on the peer from a background thread and hands each outcome to the activity's
 * list handler as TransferResultHandler runnables. The thread gets a session through
 * RequestThread.connect, locks its channel, registers an MkdirCommand as the activity's current
 * transfer and runs it synchronously. Afterwards the session is returned to the activity's
 * SessionPool, or to a pool borrowed from SessionPoolRegistry. A last runnable is posted on every
 * path to close the request dialog and, when flagged, refresh the listing.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.clnt.command.MkdirCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * NetworkThread that asks the peer to create the target path and reports the result to the activity.
 */
class FileCreateThread extends RequestThread {
    final SFLPTPFSFileListActivity activity;
    private String targetPath = "";
    private String sourcePath = "";
    private Dialog progressDialog = null;

    /**
     * The type argument becomes the path to create; remote, size and mode are what super later
     * passes to the activity when connecting.
     */
    FileCreateThread(SFLPTPFSFileListActivity activity, String local, String remote, String size, int mode, String type, Dialog progressDialog) {
        super(activity, remote, size, mode);
        this.activity = activity;
        this.sourcePath = TextUtil.nonNullOrDefault(local, "", true);
        this.targetPath = type;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        FileTransferChannel channel = null;
        Session session = null;
        boolean needsRefresh = false;
        try {
            // A null path ends the run here, but the outer finally still posts the closing
            // runnable with needsRefresh false.
            if (this.targetPath == null) {
                return;
            }
            try {
                ValueResponse fileResponse = new ValueResponse();
                session = this.connect(fileResponse);
                if (session == null) {
                    // A null session means connect failed, and fileResponse carries its error code
                    // so the handler can pick the matching alert.
                    activity.getListHandler().post(new TransferResultHandler(activity, fileResponse, this.targetPath, this.progressDialog, false));
                } else {
                    channel = session.getConnection();
                    channel.acquire();

                    SocketCommand task = new MkdirCommand(channel, targetPath, true);
                    task.setVerifyReply(true);
                    // This listener holds no result itself; when the command reports one, it posts
                    // a copy carrying that response to the UI thread.
                    task.setResultListener(new TransferResultHandler(activity, null, this.targetPath, this.progressDialog, false));

                    // Storing the task under mTransferLock makes it the activity's current
                    // transfer; if the activity already reports isLoading, the task is cancelled
                    // before it executes.
                    synchronized (activity.mTransferLock) {
                        if (activity.isLoading()) task.cancel();
                        activity.mCurrentTranser = task;
                    }
                    task.execute();

                    int code = ((BaseResponse) task.getResponse()).getResCode();
                    if (ResultCode.MRET_SUCCESS.getCode() == code) {
                        needsRefresh = true;
                    } else if (ResultCode.MRET_ERR_CANCELED.getCode() == code ||
                            ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == code ||
                            ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == code ||
                            ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == code ||
                            ResultCode.MRET_ERR_COMMUNICATION.getCode() == code ||
                            ResultCode.MRET_ERR_PENDING.getCode() == code ||
                            ResultCode.MRET_PENDING.getCode() == code
                            ) {
                        // the connection is broken: release the session before handing it back
                        session.release();
                        // The activity's pool is read under mConnectionLock; without one, the
                        // device's pool is taken out of the registry, given the session and put
                        // back.
                        SessionPool pool;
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
                            }
                        }
                        // Clearing session keeps the outer finally from handing the same session
                        // back a second time.
                        session = null;
                        if (ResultCode.MRET_ERR_CANCELED.getCode() == code) {
                            needsRefresh = true;
                        }
                    }
                }
            } finally {
                // Nulling channel after release stops the outer finally from releasing it again.
                if (channel != null) {
                    channel.release();
                    channel = null;
                }
            }
        } catch (Exception e) {
            // Any exception, from connect, acquire or execute, is reported as MRET_ERR_FAIL with
            // the exception message as its text.
            if (session != null) session.release();
            BaseResponse result = new ValueResponse();
            result.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            result.setResult(e.getMessage());
            activity.getListHandler().post(new TransferResultHandler(activity, result, this.targetPath, this.progressDialog, false));
        } finally {
            // This runnable has no result, so it only dismisses the request dialog, resets the
            // fetch state and refreshes when needsRefresh is set.
            activity.getListHandler().post(new TransferResultHandler(activity, null, this.targetPath, this.progressDialog, needsRefresh));
            if (channel != null) channel.release();
            if (session != null) {
                SessionPool pool;
                synchronized (activity.mConnectionLock) {
                    pool = activity.mConnection;
                }
                if (pool != null) {
                    pool.giveBack(session);
                } else {
                    // If neither the activity nor the registry holds a pool for this device, the
                    // session is released instead of returned.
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
