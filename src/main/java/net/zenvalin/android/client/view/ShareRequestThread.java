/*
 * Builds a ready session for sharing with a peer through a chain of server commands. It takes a
 * session from the activity's pool, and if the file channel is not connected it runs a free-data
 * check over a new server channel. A session not yet in use then goes through CrossKeyConnect and
 * Login, and OpenConnCommand runs when the channel says an open is required. Each command is
 * published as activity.serverConnection under connectionLock, and it is cancelled first if
 * needsReload is already set. On failure transfer returns null, copies the failing code and
 * message into out, and hands the session back to a pool.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CheckFreeDataCommand;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.OpenConnCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.StopCheck;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;

class ShareRequestThread extends Thread implements StopCheck
{
    final SFLShareActivity activity;
    private String fileName = "";
    private String dirPath = "";
    /**
     * Stays -1 only until the constructor stores the caller's value, which is passed unchanged to
     * CrossKeyConnect.
     */
    private int transferType = -1;

    protected ShareRequestThread(SFLShareActivity activity, String fileName, String dirPath, int transferType)
    {
        super();
        this.activity = activity;
        // A null fileName or dirPath is stored as an empty string; fileName later becomes the
        // channel's session key.
        this.fileName = TextUtil.nonNullOrDefault(fileName, "", false);
        this.dirPath = TextUtil.nonNullOrDefault(dirPath, "", false);
        this.transferType = transferType;
    }

    /**
     * out may be null. A returned session means every needed step succeeded. Example: if Login
     * answers MRET_ERR_PENDING, the session is released and given back, out receives Login's code
     * and message, and null is returned.
     */
    protected Session transfer(BaseResponse out)
    {
        final SessionPool peerInfo;

        // mCnnMgr is read under listLock because the activity can replace or clear it; a null pool
        // skips straight to the final failure report.
        synchronized (this.activity.listLock)
        {
            peerInfo = activity.mCnnMgr;
        }

        if (peerInfo != null)
        {
            // The thread passes itself as the StopCheck, and a null session also falls through to
            // the final failure report.
            Session session = peerInfo.take(this);
            if (session != null)
            {
                FileTransferChannel gFileConn = null;
                TransferChannel gConn = null;
                BaseResponse response;
                int result;
                CancellableRequest task;
                SessionPool inTask;

                try
                {
                    gFileConn = session.getConnection();
                    // The file channel stays acquired for the whole handshake and is released in
                    // finally, whatever the exit.
                    gFileConn.acquire();

                    boolean connected = gFileConn.isConnected();
                    // Only a disconnected file channel gets a server channel and the free-data
                    // check; otherwise gConn stays null and that null is what the later commands
                    // receive.
                    if (!connected)
                    {
                        gConn = new TransferChannel();
                        gConn.setRemoteAddress(this.activity.getApp().getServerHost(), this.activity.getApp().getServerPort());

                        task = new CheckFreeDataCommand(gConn, 10000000L, this.activity.getApp().getAccountId(), this.activity.getApp().getPassword(), this.activity.getApp().getDeviceTokenKey());

                        // Cancelling before publishing means a cancel requested before this step
                        // began still stops it. This pattern repeats before every later execute.
                        synchronized (this.activity.connectionLock)
                        {
                            if (activity.needsReload)
                                task.cancel();

                            activity.serverConnection = task;
                        }

                        task.execute();

                        response = (BaseResponse)task.getResponse();

                        result = response.getResCode();

                        // After the free-data check only cancellation aborts; any other failure is
                        // tolerated.
                        if (ResultCode.MRET_ERR_CANCELED.getCode() == result)
                        {
                            // The session is released, then given back to mCnnMgr if present, or
                            // else to the registry pool for upid, which is removed and re-added
                            // around giveBack.
                            session.release();

                            synchronized (this.activity.listLock) {
                                inTask = this.activity.mCnnMgr;
                            }

                            // hand the session back to the current pool, or else to the pool registered for this peer
                            if (inTask != null)
                            {
                                inTask.giveBack(session);
                            }
                            else
                            {
                                SessionPool registeredPool = SessionPoolRegistry.getInstance().remove(this.activity.upid);
                                if (registeredPool != null)
                                {
                                    registeredPool.giveBack(session);
                                    SessionPoolRegistry.getInstance().add(registeredPool);
                                }
                            }

                            if (out != null)
                            {
                                // already handed back; must not be released again on failure
                                session = null;
                                out.setResCode(response.getResCode());
                                out.setResult(response.getResult());
                            }

                            return null;
                        }

                        // Example: MRET_SUCCESS sets noRelay false; any other non-cancel code,
                        // such as MRET_ERR_COMMUNICATION, sets it true and the handshake
                        // continues.
                        boolean succeeded = ResultCode.MRET_SUCCESS.getCode() == result;
                        if (!succeeded)
                        {
                            gFileConn.setNoRelay(true);
                        }
                        else {
                            gFileConn.setNoRelay(false);
                        }
                    }

                    // A session already marked in use skips CrossKeyConnect and Login entirely.
                    if (!session.isInUse())
                    {
                        DeviceInfo deviceInfo = SourceRegistry.getInstance().findItem(session.getUserId(), session.getSessionId());

                        // CrossKeyConnect gets a null server channel only when the registry knows
                        // the device and it lacks push support; an unknown device still gets
                        // gConn.
                        task = new CrossKeyConnect(gFileConn, deviceInfo != null && !deviceInfo.isPushSupport() ? null : gConn, this.dirPath, this.transferType);
                        synchronized (this.activity.connectionLock)
                        {
                            if (this.activity.needsReload)
                                task.cancel();

                            this.activity.serverConnection = task;
                        }

                        task.execute();

                        response = (BaseResponse)task.getResponse();

                        result = response.getResCode();

                        // Unlike the free-data check, any non-success code here aborts.
                        if (ResultCode.MRET_SUCCESS.getCode() != result)
                        {
                            // Only these four codes release the session before it is given back;
                            // other failures give it back without release.
                            if ((ResultCode.MRET_ERR_CANCELED.getCode() == result) || (ResultCode.MRET_ERR_COMMUNICATION.getCode() == result) || (ResultCode.MRET_ERR_PENDING.getCode() == result) || (ResultCode.MRET_PENDING.getCode() == result))
                            {
                                session.release();
                            }

                            synchronized (this.activity.listLock)
                            {
                                inTask = this.activity.mCnnMgr;
                            }

                            if (inTask != null)
                            {
                                inTask.giveBack(session);
                            }
                            else
                            {
                                SessionPool registeredPool = SessionPoolRegistry.getInstance().remove(this.activity.upid);
                                if (registeredPool != null)
                                {
                                    registeredPool.giveBack(session);
                                    SessionPoolRegistry.getInstance().add(registeredPool);
                                }
                            }

                            if (out != null)
                            {
                                session = null;
                                BaseResponse taskResponse = (BaseResponse)task.getResponse();
                                out.setResCode(taskResponse.getResCode());
                                out.setResult(taskResponse.getResult());
                            }

                            return null;
                        }

                        gFileConn.setSessionKey(this.fileName);

                        String userId = null;
                        if (session != null) {
                            userId = session.getUserId();
                        }

                        // Login's sixth argument is false only when the session user is this app's
                        // own account. Another user gets true, and a null or empty user gets true
                        // plus setSuperUser. Whichever Login is built then gets
                        // setVerifyReply(true).
                        if ((userId != null) && (!userId.isEmpty()))
                        {
                            if (userId.equals(this.activity.getApp().getAccountId()))
                                task = new Login(gFileConn, this.activity.getApp().getAccountId(), this.activity.getApp().getDeviceTokenKey(), this.activity.getApp().getPassword(), null, false, gConn);
                            else
                                task = new Login(gFileConn, this.activity.getApp().getAccountId(), this.activity.getApp().getDeviceTokenKey(), this.activity.getApp().getPassword(), null, true, gConn);
                        }
                        else
                        {
                            Login superLogin = new Login(gFileConn, this.activity.getApp().getAccountId(), this.activity.getApp().getDeviceTokenKey(), this.activity.getApp().getPassword(), null, true, gConn);

                            superLogin.setSuperUser(true);
                            task = superLogin;
                        }

                        ((SocketCommand)task).setVerifyReply(true);
                        synchronized (this.activity.connectionLock)
                        {
                            if (this.activity.needsReload)
                                task.cancel();

                            this.activity.serverConnection = task;
                        }

                        task.execute();

                        // The reply is read as an AppStatusResponse because its protocol version
                        // is needed to mark the session in use.
                        AppStatusResponse response2 = (AppStatusResponse)task.getResponse();
                        int appCode = response2.getResCode();

                        if (ResultCode.MRET_SUCCESS.getCode() != appCode)
                        {
                            if ((ResultCode.MRET_ERR_CANCELED.getCode() == appCode) || (ResultCode.MRET_ERR_COMMUNICATION.getCode() == appCode) || (ResultCode.MRET_ERR_PENDING.getCode() == appCode) || (ResultCode.MRET_PENDING.getCode() == appCode))
                            {
                                session.release();
                            }

                            synchronized (this.activity.listLock)
                            {
                                inTask = this.activity.mCnnMgr;
                            }

                            if (inTask != null)
                            {
                                inTask.giveBack(session);
                            }
                            else
                            {
                                SessionPool registeredPool = SessionPoolRegistry.getInstance().remove(this.activity.upid);
                                if (registeredPool != null)
                                {
                                    registeredPool.giveBack(session);
                                    SessionPoolRegistry.getInstance().add(registeredPool);
                                }
                            }

                            if (out != null)
                            {
                                session = null;
                                BaseResponse loginResponse = (BaseResponse)task.getResponse();
                                out.setResCode(loginResponse.getResCode());
                                out.setResult(loginResponse.getResult());
                            }

                            return null;
                        }

                        // Marking the session in use lets a later transfer on it skip
                        // CrossKeyConnect and Login.
                        session.setInUse(true, response2.getProtocolVersion());
                    }

                    // Runs only for a channel that was disconnected at the start and now requires
                    // an open; OpenConnCommand targets the file channel's remote address.
                    if (!connected && gFileConn.isOpenRequired())
                    {
                        if (gConn == null)
                        {
                            gConn = new TransferChannel();
                            gConn.setRemoteAddress(this.activity.getApp().getServerHost(), this.activity.getApp().getServerPort());
                        }

                        task = new OpenConnCommand(gConn, gFileConn.getRemoteAddress(), 0L, this.activity.getApp().getAccountId(), this.activity.getApp().getPassword(), this.activity.getApp().getDeviceTokenKey());
                        synchronized (this.activity.connectionLock)
                        {
                            if (this.activity.needsReload)
                                task.cancel();

                            this.activity.serverConnection = task;
                        }

                        task.execute();

                        response = (BaseResponse)task.getResponse();

                        result = response.getResCode();

                        // As with the free-data check, only cancellation aborts, and any other
                        // result still returns the session.
                        if (ResultCode.MRET_ERR_CANCELED.getCode() == result)
                        {
                            session.release();

                            synchronized (this.activity.listLock)
                            {
                                inTask = this.activity.mCnnMgr;
                            }

                            if (inTask != null)
                            {
                                inTask.giveBack(session);
                            }
                            else
                            {
                                SessionPool registeredPool = SessionPoolRegistry.getInstance().remove(this.activity.upid);
                                if (registeredPool != null)
                                {
                                    registeredPool.giveBack(session);
                                    SessionPoolRegistry.getInstance().add(registeredPool);
                                }
                            }

                            if (out != null)
                            {
                                session = null;
                                out.setResCode(response.getResCode());
                                out.setResult(response.getResult());
                            }

                            return null;
                        }
                    }

                    // The session is returned without being given back to any pool.
                    return session;
                }
                catch (Exception e)
                {
                    // Any exception lands here: a session still held is released and handed back
                    // the same way, and out gets MRET_ERR_FAIL with the exception message.
                    if (session != null)
                    {
                        session.release();

                        synchronized (this.activity.listLock)
                        {
                            inTask = this.activity.mCnnMgr;
                        }

                        if (inTask != null)
                        {
                            inTask.giveBack(session);
                        }
                        else
                        {
                            SessionPool inTaskMgr = SessionPoolRegistry.getInstance().remove(this.activity.upid);
                            if (inTaskMgr != null)
                            {
                                inTaskMgr.giveBack(session);
                                SessionPoolRegistry.getInstance().add(inTaskMgr);
                            }
                        }
                    }

                    if (out != null)
                    {
                        out.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                        out.setResult(e.getMessage());
                    }

                    return null;

                } finally {
                    // Runs on every exit, including the success return; gConn is null when the
                    // file channel was already connected.
                    if (gConn != null)
                        gConn.release();

                    if (gFileConn != null)
                        gFileConn.release();
                }
            }
        }

        // Reached when there is no pool or no session. A set needsReload gives MRET_ERR_CANCELED,
        // and a clear one gives MRET_ERR_SOCKET_FAIL.
        if (out != null)
        {
            out.setResCode(isStopped() ? ResultCode.MRET_ERR_CANCELED.getCode() : ResultCode.MRET_ERR_SOCKET_FAIL.getCode());
            out.setResult("fail to careat PTPComm");
        }

        return null;
    }

    /**
     * Reads the same needsReload flag that ShareCancelListener sets, so cancelling the dialog
     * counts as stopped here.
     */
    @Override
    public boolean isStopped()
    {
        return activity.needsReload;
    }
}
