/*
 * Runs a file-info request for one user name on a worker thread and reports each outcome to the
 * search activity's main thread through callbacks that a subclass builds in createCallback. run()
 * connects through the inherited connect(), wraps the session's channel in a FileInfoRequest, and
 * publishes that request as the activity's mainTask under mainTaskLock so it can be cancelled. It
 * then executes the request synchronously. The channel is acquired before use and released
 * afterwards. A session still held at the end goes back to the activity's pool or to the registry
 * pool for the device's up-id, and is released when neither pool exists. A final busy-clearing
 * callback is posted on every path through run(), including the early return.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.clnt.command.FileInfoRequest;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Worker that opens a session to the device and sends a getinfo request. Afterwards the session
 * goes back to a pool or is released.
 */
abstract class AbstractConnectTask extends BaseWorkerThread
{
    /**
     * Same object as the inherited activity; run() uses it for the main handler, mainTaskLock,
     * commLock, ptpSession and devInfo.
     */
    final SFLPTPFSSearchResultActivity searchActivity;

    /**
     * User name sent in the request and used as the path in every callback; it stays empty when
     * the constructor receives a null userId.
     */
    private String sourceName = "";
    private String sourcePath = "";

    AbstractConnectTask(SFLPTPFSSearchResultActivity activity,
                        String sourcePath, String upId, String devicePath, int port,
                        String userId)
    {
        // port goes to the base class as its mode argument, which connect() passes on to openComm.
        super(activity, upId, devicePath, port);
        this.searchActivity = activity;

        this.sourcePath = TextUtil.nonNullOrDefault(sourcePath, "", true);
        if (userId != null) {
            this.sourceName = userId;
        }
    }

    /**
     * run() calls this in four situations: with null info and both flags false for the request's
     * result listener, with a failure response when connecting or executing fails, and with
     * showBusy true for the final step.
     */
    protected abstract InfoCallbackRunnable createCallback(BaseResponse result, String path, boolean showBusy, boolean runHook);

    //------------------------------------------------------------------------------------------
    @Override
    public void run()
    {
        Session session = null;
        FileTransferChannel commGroup = null;
        // Set on a successful reply and on a cancelled one, and passed as runHook to the final
        // callback, so onStart() runs in just those two cases.
        boolean isCanceled = false;
        // Declared outside the try so that the catch and finally blocks can still name the request
        // in their callbacks.
        String user = "";

        try {
            if (this.sourceName == null) {
                return;
            }

            user = this.sourceName;

            try {
                ValueResponse info = new ValueResponse();
                // A failed connect returns null and leaves its error code in info, which is posted
                // to the main thread as it is.
                session = connect(info, false);

                if (session == null) {
                    searchActivity.getMainHandler().post(createCallback(info, user, false, false));
                    return;
                }

                commGroup = session.getConnection();
                // Acquired before the command uses it; the inner finally releases it whatever
                // execute() does.
                commGroup.acquire();

                SocketCommand cmd = new FileInfoRequest(commGroup, user);
                cmd.setVerifyReply(true);
                // This listener carries no info; InfoCallbackRunnable.onResult reposts a copy
                // holding the reply to the main handler.
                cmd.setResultListener(createCallback(null, user, false, false));
                // If the activity reports isLoading() at this point, the command is cancelled
                // before it is published and executed.
                synchronized (searchActivity.mainTaskLock) {
                    if (searchActivity.isLoading()) {
                        cmd.cancel();
                    }
                    searchActivity.mainTask = cmd;
                }

                // Runs synchronously on this thread, and the reply is then read back with
                // getResult().
                cmd.execute();
                if (ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse)cmd.getResult()).getResCode()) {
                    isCanceled = true;
                } else {
                    int errCode = ((BaseResponse)cmd.getResult()).getResCode();

                    // For these codes the session is released, handed back to a pool and the local
                    // reference cleared, so the outer finally will not return it a second time.
                    // Any other error code leaves the session for the finally block.
                    if ((ResultCode.MRET_ERR_CANCELED.getCode() == errCode) ||
                        (ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == errCode) ||
                        (ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == errCode) ||
                        (ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == errCode) ||
                        (ResultCode.MRET_ERR_COMMUNICATION.getCode() == errCode) ||
                        (ResultCode.MRET_ERR_PENDING.getCode() == errCode) ||
                        (ResultCode.MRET_PENDING.getCode() == errCode)) {
                        session.release();

                        // The pool reference is read under commLock but used outside it.
                        SessionPool ptpPool;
                        synchronized (searchActivity.commLock) {
                            ptpPool = searchActivity.ptpSession;
                        }
                        if (ptpPool != null) {
                            ptpPool.giveBack(session);
                        } else {
                            // With no pool on the activity, the registry's pool for this device is
                            // taken out, given the session and put back.
                            ptpPool = SessionPoolRegistry.getInstance().remove(searchActivity.devInfo.getUpId());
                            if (ptpPool != null) {
                                ptpPool.giveBack(session);
                                SessionPoolRegistry.getInstance().add(ptpPool);
                            }
                        }

                        session = null;
                        if (ResultCode.MRET_ERR_CANCELED.getCode() == errCode) {
                            isCanceled = true;
                        }
                    }
                }
            } finally {
                if (commGroup != null) {
                    commGroup.release();
                }
                commGroup = null;
            }
        } catch (Exception ex) {
            // A session still held here is released, and the exception's message is reported as
            // the result text with code MRET_ERR_FAIL.
            if (session != null) {
                session.release();
            }

            BaseResponse info = new ValueResponse();

            info.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            info.setResult(ex.getMessage());
            searchActivity.getMainHandler().post(createCallback(info, user, false, false));
        } finally {
            // Handler posts run in order, so this runs after any result callback posted earlier,
            // and the dialog dismissal and fetch reset happen last.
            searchActivity.getMainHandler().post(createCallback(null, user, true, isCanceled));
            if (commGroup != null) {
                commGroup.release();
            }
            // Only sessions not already handed back by the error branch reach this point; when no
            // pool exists anywhere, the session is released instead.
            if (session != null) {
                SessionPool ptpPool;
                synchronized (searchActivity.commLock) {
                    ptpPool = searchActivity.ptpSession;
                }
                if (ptpPool != null) {
                    ptpPool.giveBack(session);
                } else {
                    ptpPool = SessionPoolRegistry.getInstance().remove(searchActivity.devInfo.getUpId());
                    if (ptpPool != null) {
                        ptpPool.giveBack(session);
                        SessionPoolRegistry.getInstance().add(ptpPool);
                    } else {
                        session.release();
                    }
                }
            }
        }
    }
}
