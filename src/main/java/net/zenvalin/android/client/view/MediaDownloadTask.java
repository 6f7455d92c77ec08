/*
 * Runs a remote share removal for one path on a worker thread. It gets a session through connect,
 * sends a RemoveShareCommand over the session's channel, and hands the session back to its pool.
 * The command is published as activity.mainTask under mainTaskLock, and a ShareRemovalTask
 * registered as its listener reports the reply. ShareRemovalTask instances are also posted to the
 * activity's handler on connection failure, on an exception, and once at the very end with a null
 * result.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.clnt.command.RemoveShareCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Removes the share of a remote path and reports the result to the search result screen.
 */
class MediaDownloadTask 
extends BaseWorkerThread
{

    /**
     * Set from resultPath_, not path_. path_ goes to the base class, while this value is the one
     * the command removes and the one every report names.
     */
    private String path = "";
    private String title = "";

    MediaDownloadTask(SFLPTPFSSearchResultActivity activity_, 
        final String title_, final String deviceId_, final String path_, int option_, final String resultPath_)
    { 
        super(activity_, deviceId_, path_, option_); 
        title = TextUtil.nonNullOrDefault(title_, "", true);
        path = resultPath_;
    }

    @Override
    public void run() 
    {
        Session sess = null;
        boolean deleteResult = false;
        FileTransferChannel ch = null;

        try
        { 
            // A null path returns at once, but the outer finally still posts the closing report.
            if(path == null)
            { return; }

            ValueResponse resp = new ValueResponse();
            try
            {
                // On failure connect fills resp, and that response is posted so the user sees why
                // no session was obtained.
                sess = connect(resp, false);
                if(sess == null) 
                {
                    activity.getHandler().post(new ShareRemovalTask(activity, resp, path, false));
                    return;
                }

                ch = sess.getConnection();
                // The channel stays held until the inner finally releases it and sets ch to null,
                // which also happens when execute throws.
                ch.acquire();

                SocketCommand remShareCmd = new RemoveShareCommand(ch, path, true, "");
                remShareCmd.setVerifyReply(true);
                remShareCmd.setListener(new ShareRemovalTask(activity, null, path, false));

                // isLoading is checked and mainTask is published as one step under mainTaskLock.
                // If the activity is already loading, the command is cancelled before execute;
                // otherwise other code holding the lock can reach it through mainTask.
                synchronized(activity.mainTaskLock)
                {  
                    if(activity.isLoading())
                    { remShareCmd.cancel(); }
                    activity.mainTask = remShareCmd;
                }

                remShareCmd.execute();

                // execute runs the command on this thread before the code is read, and the cast
                // assumes its response is a BaseResponse.
                int retCode = ((BaseResponse)remShareCmd.getResponse()).getResCode();
                if(ResultCode.MRET_SUCCESS.getCode() == retCode)
                { deleteResult = true; }
                else if(ResultCode.MRET_ERR_CANCELED.getCode() == retCode ||
                    ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == retCode ||
                    ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == retCode ||
                    ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == retCode ||
                    ResultCode.MRET_ERR_COMMUNICATION.getCode() == retCode ||
                    ResultCode.MRET_ERR_PENDING.getCode() == retCode ||
                    ResultCode.MRET_PENDING.getCode() == retCode)
                {
                    sess.release();

                    SessionPool nativeSession = null;
                    // The activity's own pool is read under commLock. Without one, the pool
                    // registered for devInfo's up id is removed, given the session and re-added.
                    synchronized(activity.commLock)
                    { nativeSession = activity.ptpSession; }
                    if(nativeSession != null)
                    { nativeSession.giveBack(sess); }
                    else 
                    {
                        nativeSession = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
                        if(nativeSession != null)
                        {
                            nativeSession.giveBack(sess);
                            SessionPoolRegistry.getInstance().add(nativeSession);
                        }
                    }
                    sess = null;

                    deleteResult = ResultCode.MRET_ERR_CANCELED.getCode() == retCode;
                }
                else
                { deleteResult = false; }
            }
            finally
            {
                if(ch != null)
                {
                    ch.release();
                    ch = null;
                }
            }
        }
        catch (Exception e) 
        {
            if(sess != null) 
            { sess.release(); }
            BaseResponse resp = new ValueResponse();
            resp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            resp.setResult(e.getMessage());
            activity.getHandler().post(new ShareRemovalTask(activity, resp, path, false));
        }
        finally 
        {
            // This final report has a null result, so ShareRemovalTask.run only dismisses the
            // request dialog and resets the fetch state; deleteResult goes into its showProgress
            // flag.
            activity.getHandler().post(new ShareRemovalTask(activity, null, path, deleteResult));

            if(ch != null)
            { ch.release(); }

            // A session still held here, after success, other failure codes or an exception, goes
            // back to the activity's pool or the registered one. It is only released when neither
            // pool exists.
            if(sess != null) 
            { 
                SessionPool nativeSession = null;
                synchronized(activity.commLock)
                { nativeSession = activity.ptpSession; }
                if(nativeSession != null)
                { nativeSession.giveBack(sess); }
                else 
                {
                    nativeSession = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
                    if(nativeSession != null)
                    {
                        nativeSession.giveBack(sess);
                        SessionPoolRegistry.getInstance().add(nativeSession);
                    }
                    else
                    { sess.release(); }
                }
            }
        }
    }
    
}
