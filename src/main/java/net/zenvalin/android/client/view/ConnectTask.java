/*
 * Runs a rename request for one remote name and local path on a worker thread, then reports the
 * outcome on the activity's list handler. It gets a session from connect, acquires that session's
 * channel, and builds a RenameRequest that verifies the reply and reports to a
 * RenameResultNotifier. The request is registered as the activity's current transfer under
 * mTransferLock before it executes. For the listed failure codes the session is handed back to the
 * activity's pool, or to the registry's pool for the device. The outer finally posts a closing
 * notifier and hands back any session still held.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.clnt.command.RenameRequest;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Task performed when connecting to remote service.
 */
class ConnectTask extends RequestThread {
    /**
     * Activity that supplies the list handler, both locks, the current-transfer slot, the
     * connection pool and the device info used by run.
     */
    final SFLPTPFSFileListActivity activity;
    private String remoteName = "";
    private String localPath = "";
    private String title = "";
    private Dialog dialog = null;

    ConnectTask(final SFLPTPFSFileListActivity activity, final String title, final String browseRoot,
                final String initialPath, final int deviceNameResource,
                final String remoteName, final String localPath, final Dialog dialog) {

        super(activity, browseRoot, initialPath, deviceNameResource);
        this.activity = activity;
        // The title is stored through nonNullOrDefault with an empty default, so the field is
        // never left null by this constructor.
        this.title = TextUtil.nonNullOrDefault(title, "", true);
        this.remoteName = remoteName;
        this.localPath = localPath;
        this.dialog = dialog;
    }

    public void run() {
        boolean reqCancelled = false;
        Session session = null;
        RenameResultNotifier notifier;
        FileTransferChannel channel = null;

        try {
            // Returning here still runs the outer finally, which posts a notifier with
            // reqCancelled false; no session exists yet, so nothing is handed back.
            if (null == this.remoteName) return;
            if (null == this.localPath) return;
            try {
                final ValueResponse resData = new ValueResponse();
                // connect fills resData with its outcome, and a null session means no connection;
                // resData is then the response the posted notifier reports.
                session = this.connect(resData);
                if (null == session) {
                    // tell user on UI thread.
                    this.activity.getListHandler().post(notifier = new RenameResultNotifier(this.activity, resData, this.remoteName, this.localPath, this.dialog, false));
                    return;
                }
                channel = session.getConnection();

                // The channel stays acquired until the inner finally releases it, which runs on
                // every exit from this block, including exceptions.
                channel.acquire();
                final SocketCommand socketCmd = new RenameRequest(channel, remoteName, localPath);

                socketCmd.setVerifyReply(true);

                notifier = new RenameResultNotifier(this.activity, null, this.remoteName, this.localPath, this.dialog, false);
                socketCmd.setResultListener(notifier);
                // Checking isLoading and publishing the command share mTransferLock, so an
                // already-set loading state cancels the command before it executes.
                synchronized (this.activity.mTransferLock) {
                    if (this.activity.isLoading()) {
                        socketCmd.cancel();
                    }
                    this.activity.mCurrentTranser = socketCmd;
                }
                socketCmd.execute();
                // A success code sets reqCancelled to true, and that flag is what the final
                // notifier in the outer finally receives.
                if (ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse) socketCmd.getResult()).getResCode()) {
                    reqCancelled = true;
                } else if (ResultCode.MRET_ERR_CANCELED.getCode() == ((BaseResponse) socketCmd.getResult()).getResCode() ||
                        ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == ((BaseResponse) socketCmd.getResult()).getResCode() ||
                        ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == ((BaseResponse) socketCmd.getResult()).getResCode() ||
                        ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == ((BaseResponse) socketCmd.getResult()).getResCode() ||
                        ResultCode.MRET_ERR_COMMUNICATION.getCode() == ((BaseResponse) socketCmd.getResult()).getResCode() ||
                        ResultCode.MRET_ERR_PENDING.getCode() == ((BaseResponse) socketCmd.getResult()).getResCode() ||
                        ResultCode.MRET_PENDING.getCode() == ((BaseResponse) socketCmd.getResult()).getResCode()) {
                    // For these codes the session is handed back here and then set to null, so the
                    // outer finally does not hand it back a second time.
                    if (null != session) {
                        session.release();
                        SessionPool conP = null;
                        // Only the read of the pool reference is guarded by mConnectionLock;
                        // giveBack runs outside the lock.
                        synchronized (this.activity.mConnectionLock) {
                            conP = this.activity.mConnection;
                        }
                        if (null != conP) {
                            // give back connection to pool
                            conP.giveBack(session);
                        } else {

                            // give back connection to pool
                            conP = SessionPoolRegistry.getInstance().remove(this.activity.devInfo.getUpId());

                            // The device's pool is taken out of the registry by getUpId, given the
                            // session and added back; if there is none, the session, already
                            // released above, is simply dropped.
                            if (null != conP) {
                                conP.giveBack(session);
                                SessionPoolRegistry.getInstance().add(conP);
                            }
                        }
                        session = null;
                    }

                    // mark the request as cancelled.
                    if (ResultCode.MRET_ERR_CANCELED.getCode() == ((BaseResponse) socketCmd.getResult()).getResCode()) {
                        // Among the failure codes, only a cancel code sets reqCancelled.
                        reqCancelled = true;
                    }
                }
            } finally {
                if (null != channel) {
                    channel.release();
                }
                channel = null;
            }
        } catch (final Exception e) {
            // Any exception, including one from connect or execute, releases the session and posts
            // an MRET_ERR_FAIL response that carries the exception message.
            if (session != null) {
                session.release();
            }
            final BaseResponse e2 = new ValueResponse();
            e2.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            e2.setResult(e.getMessage());
            this.activity.getListHandler().post(notifier = new RenameResultNotifier(this.activity, e2, this.remoteName, this.localPath, this.dialog, false));
        } finally {
            // This post happens on every path, so the UI can get two notifiers: one carrying a
            // response from a failure path above, then this one with a null response and the
            // reqCancelled flag.
            this.activity.getListHandler().post(notifier = new RenameResultNotifier(this.activity, null, this.remoteName, this.localPath, this.dialog, reqCancelled));
            if (null != channel) {
                channel.release();
            }
            // A session still held here was not handed back by the failure-code branch. It goes to
            // the activity pool, otherwise to the registry pool for the device, and is released
            // only when neither pool exists.
            if (session != null) {
                SessionPool connectionPool = null;
                synchronized (this.activity.mConnectionLock) {
                    connectionPool = this.activity.mConnection;
                }

                if (null != connectionPool) {
                    connectionPool.giveBack(session);
                } else {
                    connectionPool = SessionPoolRegistry.getInstance().remove(this.activity.devInfo.getUpId());

                    if (null != connectionPool) {
                        connectionPool.giveBack(session);
                        SessionPoolRegistry.getInstance().add(connectionPool);
                    } else {
                        session.release();
                    }
                }
            }
        }
    }
}
