/*
 * Connects to the remote device, runs a RemoveShareCommand for targetPath and hands the outcome to
 * ShareResultNotifier instances posted on the activity's list handler. The session and its
 * FileTransferChannel are acquired in run() and handed back along three paths. Listed result codes
 * return the session to a pool early, an inner finally releases the channel, and an outer finally
 * returns or releases any session still held. The command is stored in activity.mCurrentTranser
 * under mTransferLock, and pools are read under mConnectionLock.
 */
package net.zenvalin.android.client.view;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.RemoveShareCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import app.archive.ResultCode;

/**
 * Removes a share on the remote device off the UI thread and reports through ShareResultNotifier
 * on handler. The finally block always posts one notifier with a null result, and that notifier
 * reloads the list only when success is set.
 */
class ShareConnectTask extends RequestThread
{
    private String targetPath = "";
    private String displayName = "";

    ShareConnectTask(SFLPTPFSFileListActivity parent, String displayName, String IP, String sid, int port, String targetPath)
    {
        super(parent, IP, sid, port);
        this.displayName = TextUtil.nonNullOrDefault(displayName, "", true);
        this.targetPath = targetPath;
    }

    @Override
    public void run()
    {
        // The constructor keeps targetPath as given, so it can be null here. In that case a
        // notifier with no result and no reload is posted, and run() returns before connecting.
        if(targetPath == null)
        {
            activity.getListHandler().post(new ShareResultNotifier(activity, null, targetPath, false));

            return;
        }

        Session session = null;
        FileTransferChannel channel = null;
        boolean success = false;

        try
        {
            try
            {
                ValueResponse response = new ValueResponse();
                session = connect(response);

                // When no session comes back, the response passed to connect is posted as the
                // result. The outer finally then still posts a second, result-less notifier with
                // success false.
                if(session == null)
                {
                    activity.getListHandler().post(new ShareResultNotifier(activity, response, targetPath, false));

                    return;
                }

                channel = session.getConnection();
                channel.acquire();

                SocketCommand command = new RemoveShareCommand(channel, targetPath, true, "");
                command.setVerifyReply(true);
                // This listener posts a notifier that carries the command's response, with reload
                // false. A list reload comes only from the outer finally's notifier when success
                // is set.
                command.setResultListener(new ShareResultNotifier(activity, null, targetPath, false));

                synchronized (activity.mTransferLock)
                {
                    // isLoading is checked and the command is stored under the same lock. A
                    // command created while loading is cancelled but still executed below.
                    if (activity.isLoading())
                    {
                        command.cancel();
                    }

                    activity.mCurrentTranser = command;
                }

                command.execute();

                int code = ((BaseResponse)command.getResult()).getResCode();

                // Success keeps the session, so the outer finally hands it back to a pool.
                if(ResultCode.MRET_SUCCESS.getCode() == code)
                {
                    success = true;
                }
                else if(ResultCode.MRET_ERR_CANCELED.getCode() == code
                        || ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == code
                        || ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == code
                        || (ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == code
                            || ResultCode.MRET_ERR_COMMUNICATION.getCode() == code)
                        || (ResultCode.MRET_ERR_PENDING.getCode() == code
                            || ResultCode.MRET_PENDING.getCode() == code )
                )
                {
                    // For these codes the session is released and returned to a pool here, and
                    // session is set to null so the outer finally does not handle it again.
                    // Success and any unlisted code keep the session for the outer finally.
                    session.release();

                    // Return the session to the activity's pool, or to the registered pool of this device.
                    SessionPool pool = null;

                    synchronized(activity.mConnectionLock)
                    {
                        pool = activity.mConnection;
                    }

                    if(pool != null)
                    {
                        pool.giveBack(session);
                    }
                    else
                    {
                        // Without an activity pool, the device's pool is removed from the registry
                        // by devInfo.getUpId(), given the session and added back. When the
                        // registry has no pool, session is still cleared below.
                        if((pool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId())) != null)
                        {
                            pool.giveBack(session);
                            session = null;
                            SessionPoolRegistry.getInstance().add(pool);
                        }
                    }

                    session = null;
                }

                // A cancelled removal also counts as success, so the final notifier reloads the
                // list.
                if(ResultCode.MRET_ERR_CANCELED.getCode() == code)
                {
                    success = true;
                }
            }
            finally
            {
                // Releasing the channel here and then nulling it keeps the outer finally from
                // releasing it a second time.
                if (channel != null)
                {
                    channel.release();
                }

                channel = null;
            }
        }
        catch (Exception e)
        {
            // Any exception releases the session and posts a MRET_ERR_FAIL response carrying the
            // exception message. The outer finally then still handles the session, because it is
            // not set to null here.
            if(session != null)
            {
                session.release();
            }

            BaseResponse response = new ValueResponse();
            response.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            response.setResult(e.getMessage());
            activity.getListHandler().post(new ShareResultNotifier(activity, response, targetPath, false));
        }
        finally
        {
            // Posted on every path past the null check, including early returns and exceptions.
            // With a null result the notifier only closes the dialog, resets state, and reloads
            // when success is true.
            activity.getListHandler().post(new ShareResultNotifier(activity, null, targetPath, success));

            if (channel != null)
            {
                channel.release();
            }

            // A session still held here was not returned earlier: it comes from success, an
            // unlisted code or an exception.
            if (session != null)
            {
                // Return the session to a pool; release it when no pool is available.
                SessionPool pool = null;

                synchronized(activity.mConnectionLock)
                {
                    pool = activity.mConnection;
                }

                if(pool != null)
                {
                    pool.giveBack(session);
                }
                else
                {
                    if((pool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId())) != null)
                    {
                        pool.giveBack(session);
                        session = null;
                        SessionPoolRegistry.getInstance().add(pool);
                    }
                    else
                    {
                        // The session is released instead of pooled only when neither the activity
                        // nor the registry has a pool.
                        session.release();
                    }
                }
            }
        }
    }
}
