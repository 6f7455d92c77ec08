/*
 * Runs one share-add request off the UI thread and reports its result through the activity's
 * handler as a ShareAddResultRunnable. With no upid it issues a single ShareDirectoryTask.
 * Otherwise it borrows a session from the activity's shareSession pool. If that session is not yet
 * in use, it first runs a CrossKeyConnect and Login handshake on the session's connection, and
 * then it sends ShareSetup. Each command is published in activity.serverSession under
 * activity.lock so it can be cancelled, and the whole sequence is tried at most twice.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CommandTask;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.ShareDirectoryTask;
import net.zenvalin.android.clnt.command.ShareSetup;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.StopCheck;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;

/**
 * loginId and userName are passed unchanged to ShareDirectoryTask and ShareSetup, and userName is
 * also the share name shown in every posted result.
 */
class ShareAddThread extends Thread implements StopCheck {

    
    final SFLPickUserActivity activity;
    
    String loginId = "";
    String userName = "";
    boolean primary = false;
    boolean forceRefresh = false;
    boolean retryOnFail = false;
    Dialog dialog = null;
    
    ShareAddThread(SFLPickUserActivity activity, String loginId, String userName, boolean primary, boolean forceRefresh, boolean retryOnFail, Dialog dialog) {
        super();
        this.activity = activity;
        this.loginId = TextUtil.nonNullOrDefault(loginId, "", true);
        this.userName = TextUtil.nonNullOrDefault(userName, "", true);
        this.primary = primary;
        this.forceRefresh = forceRefresh;
        this.retryOnFail = retryOnFail;
        this.dialog = dialog;
    }
    
    
    /**
     * Serves as the stop check given to the session pool's take. It reports the activity's pending
     * flag, which also decides between a canceled and a socket-fail result when no session is
     * obtained.
     */
    @Override
    public boolean isStopped() {
        return activity.pending;
    }
    
    
    @Override
    public void run() {

        // The finally block releases and nulls both channels after every attempt and gives the
        // session back to the pool. session itself keeps its value until the next take.
        CancellableRequest serverSession = null;
        Session session = null;

        FileTransferChannel chanTransfer = null;
        TransferChannel chanTcp = null;

        // 최대 두 번까지 시도하며, 매 시도가 끝날 때마다 채널과 session을 반환한다.
        for (int tryCount = 1; tryCount <= 2; tryCount++) {
            // Example: a CONNECT_FAIL on the first attempt releases the session and loops, and the
            // same code on the second attempt is posted as the result. A canceled code is posted
            // at once on either attempt.
            boolean lastTry = tryCount >= 2;
            try {
                if (activity.upid.isEmpty()) {
                    //session에 대한 정보가 없는 상태로 다이렉트 접속을 위한 공유폴더 생성
                    serverSession = new ShareDirectoryTask(activity, loginId, userName, primary, forceRefresh, retryOnFail);
                } else {
                    // A null session on the first attempt only moves on to the second. On the
                    // second attempt it posts MRET_ERR_CANCELED when the activity is pending and
                    // MRET_ERR_SOCKET_FAIL otherwise.
                    session = activity.shareSession.take(this);
                    if (session == null) {
                        if (lastTry) {
                            BaseResponse res = new ValueResponse();
                            res.setResCode(isStopped() ? ResultCode.MRET_ERR_CANCELED.getCode() : ResultCode.MRET_ERR_SOCKET_FAIL.getCode());
                            res.setResult("fail to careat PTPComm");
                            activity.getHandler().post(new ShareAddResultRunnable(activity, ResultCode.fromCode(res.getResCode()), userName, dialog));
                            return;
                        }
                        continue;
                    }
                    chanTransfer = session.getConnection();
                    // The connection is acquired here and released in the finally block, so each
                    // attempt holds it only for its own duration.
                    chanTransfer.acquire();
                    // The handshake runs only for a session not yet marked in use. Once it
                    // succeeds, setInUse makes later requests on the same session skip it.
                    if (!session.isInUse()) {
                        // 해당 사용자의 기기 정보를 찾아낸다.(UserId, SessionId)
                        DeviceInfo dInfo = SourceRegistry.getInstance().findItem(session.getUserId(), session.getSessionId());
                        // 전송을 위한 값을 설정한다.
                        chanTransfer.setSendWindow((short)512);
                        // chanTcp is nulled in finally, so each attempt creates a fresh channel to
                        // the configured acenter host and port.
                        if (chanTcp == null) {
                            chanTcp = new TransferChannel();
                            chanTcp.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
                        }

                        // The TCP channel is passed unless the device is found and lacks push
                        // support. An unknown device (null dInfo) still gets the channel.
                        serverSession = new CrossKeyConnect(chanTransfer, ((dInfo != null && !dInfo.isPushSupport()) ? null : chanTcp), session.getKey(), session.getStatus());
                        // Registering under the lock lets the activity cancel the running command.
                        // If the activity is already pending, the command is cancelled before it
                        // runs.
                        synchronized (activity.lock) {
                            if (activity.pending) serverSession.cancel();
                            activity.serverSession = serverSession;
                        }
                        serverSession.execute();
                        int rtnCode = ((BaseResponse)serverSession.getResponse()).getResCode();
                        if (ResultCode.MRET_SUCCESS.getCode() != rtnCode) {
                            // Only these codes release the session before a retry or a report.
                            // Other failure codes leave it held, and the finally block still gives
                            // it back to the pool.
                            if (ResultCode.MRET_ERR_CANCELED.getCode() == rtnCode ||
                                    ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == rtnCode ||
                                    ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == rtnCode ||
                                    ResultCode.MRET_ERR_COMMUNICATION.getCode() == rtnCode ||
                                    ResultCode.MRET_ERR_PENDING.getCode() == rtnCode ||
                                    ResultCode.MRET_PENDING.getCode() == rtnCode) {
                                session.release();
                            }
                            // A cancel is never retried. Any other failure is retried once and
                            // reported on the second attempt.
                            if (!lastTry && ResultCode.MRET_ERR_CANCELED.getCode() != rtnCode) {
                                continue;
                            }
                            // 이미 재시도를 한 경우에는 실패 결과를 전송한다.
                            activity.getHandler().post(new ShareAddResultRunnable(activity, ResultCode.fromCode(rtnCode), userName, dialog));
                            return;
                        }

                        // The session password becomes the channel's session key only after
                        // CrossKeyConnect succeeds, and before Login uses the channel.
                        chanTransfer.setSessionKey(session.getPassword());

                        // session에 사용자의 id가 설정되어 있으면 그 값을 사용하고 없거나 비어 있으면 현재 login id를 설정한다.
                        String userId = null;
                        if (session != null) {
                            userId = session.getUserId();
                        }
                        // With a non-empty session user id, the flag passed to Login tells whether
                        // that user differs from the app's account. With none, the flag is true
                        // and the login is marked superuser.
                        if (userId != null && !userId.isEmpty()) {
                            serverSession = new Login(chanTransfer, activity.getApp().getAccountId(),
                                                                    activity.getApp().getDeviceTokenKey(),
                                                                    activity.getApp().getPassword(),
                                                                    null, !userId.equals(activity.getApp().getAccountId()), chanTcp);
                        } else {
                            serverSession = new Login(chanTransfer, activity.getApp().getAccountId(),
                                                                    activity.getApp().getDeviceTokenKey(),
                                                                    activity.getApp().getPassword(),
                                                                    null, true, chanTcp);
                            ((Login)serverSession).setSuperUser(true);
                        }
                        ((SocketCommand)serverSession).setVerifyReply(true);
                        synchronized (activity.lock) {
                            if (activity.pending) serverSession.cancel();
                            activity.serverSession = serverSession;
                        }
                        serverSession.execute();
                        AppStatusResponse resInfo = (AppStatusResponse)serverSession.getResponse();
                        rtnCode = resInfo.getResCode();
                        if (ResultCode.MRET_SUCCESS.getCode() != rtnCode) {
                            if (ResultCode.MRET_ERR_CANCELED.getCode() == rtnCode ||
                                    ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == rtnCode ||
                                    ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == rtnCode ||
                                    ResultCode.MRET_ERR_COMMUNICATION.getCode() == rtnCode ||
                                    ResultCode.MRET_ERR_PENDING.getCode() == rtnCode ||
                                    ResultCode.MRET_PENDING.getCode() == rtnCode) {
                                session.release();
                            }
                            if (!lastTry && ResultCode.MRET_ERR_CANCELED.getCode() != rtnCode) {
                                continue;
                            }
                            // 이미 재시도를 한 경우에는 실패 결과를 전송한다.
                            activity.getHandler().post(new ShareAddResultRunnable(activity, ResultCode.fromCode(rtnCode), userName, dialog));
                            return;
                        }
                        // Recording the protocol version with the in-use mark lets later requests
                        // on this session go straight to ShareSetup.
                        session.setInUse(true, resInfo.getProtocolVersion());
                    }

                    // session이 설정되어 있으면 공유폴더 생성을 곧바로 시도한다.
                    chanTransfer.setPriority((short)32);
                    serverSession = new ShareSetup(chanTransfer, loginId, userName, primary, forceRefresh, retryOnFail);
                    ((SocketCommand)serverSession).setVerifyReply(true);
                }

                // Both paths meet here, so the command is either the ShareDirectoryTask or the
                // ShareSetup built above.
                synchronized (activity.lock) {
                    if (activity.pending) serverSession.cancel();
                    activity.serverSession = serverSession;
                }
                serverSession.execute();
                int rtnCode = ((BaseResponse)serverSession.getResponse()).getResCode();
                if (ResultCode.MRET_SUCCESS.getCode() == rtnCode) {
                    BaseResponse dRes = (BaseResponse)serverSession.getResponse();
                    activity.getHandler().post(new ShareAddResultRunnable(activity, ResultCode.MRET_SUCCESS, userName, dialog));
                    return;
                }
                // This path can run without a session (the ShareDirectoryTask case), hence the
                // null check before release.
                if (ResultCode.MRET_ERR_CANCELED.getCode() == rtnCode ||
                        ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == rtnCode ||
                        ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == rtnCode ||
                        ResultCode.MRET_ERR_COMMUNICATION.getCode() == rtnCode ||
                        ResultCode.MRET_ERR_PENDING.getCode() == rtnCode ||
                        ResultCode.MRET_PENDING.getCode() == rtnCode) {
                    if (session != null) {
                        session.release();
                    }
                }
                // A failure that is neither on the last attempt nor a cancel falls through, runs
                // finally, and starts the second attempt.
                if (lastTry || ResultCode.MRET_ERR_CANCELED.getCode() == rtnCode) {
                    // 이미 재시도를 한 경우 여기서 실패 결과를 전송한다.
                    activity.getHandler().post(new ShareAddResultRunnable(activity, ResultCode.fromCode(rtnCode), userName, dialog));
                    return;
                }
            } catch (Exception ex) {
                // An exception on the first attempt is dropped and the second attempt runs. Only
                // an exception on the second attempt posts MRET_ERR_FAIL.
                if (session != null) {
                    session.release();
                }
                if (lastTry) {
                    activity.getHandler().post(new ShareAddResultRunnable(activity, ResultCode.MRET_ERR_FAIL, userName, dialog));
                }
            } finally {
                // This block also runs on every return and continue, so each exit path releases
                // this attempt's channels and returns the session to the pool.
                if (chanTcp != null) { chanTcp.release(); chanTcp = null; }
                if (chanTransfer != null) { chanTransfer.release(); chanTransfer = null; }
                if (activity.shareSession != null) activity.shareSession.giveBack(session);
            }
        }
    }
    
 }
