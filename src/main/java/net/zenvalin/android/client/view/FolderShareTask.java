/*
 * Worker thread that adds or removes a directory share and posts the outcome to the activity as a
 * FolderShareResultRunnable. With an empty upid it builds a local task from the activity.
 * Otherwise it gets a session from transfer, acquires that session's connection and sends a socket
 * command over it. The request is stored in activity.serverConnection under connectionLock before
 * it runs, so other code can reach it to cancel it. The finally block releases the channel and
 * hands any session still held back to the activity's pool, or to the registry's pool for upid, or
 * releases it.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CommandTask;
import net.zenvalin.android.clnt.command.RemoveShareCommand;
import net.zenvalin.android.clnt.command.ShareDirectoryTask;
import net.zenvalin.android.clnt.command.ShareSetup;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.clnt.command.UnshareDirTask;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

/** Adds or removes the share of a directory */
class FolderShareTask extends ShareRequestThread
{
    final SFLShareActivity activity;
    String sourcePath = "";
    String targetPath = "";
    boolean removeMode = false;
    boolean keepExisting = false;
    boolean recursive = false;
    boolean forceSync = false;
    Dialog dialog = null;

    FolderShareTask(SFLShareActivity act, String path, String primaryNodeId,
            int index, String sourcePath, String targetPath, boolean removeMode,
            boolean keepExisting, boolean recursive, boolean forceSync, Dialog progressDialog)
    {
        super(act, path, primaryNodeId, index);
        this.activity = act;
        this.sourcePath = TextUtil.nonNullOrDefault(sourcePath, "", true);
        this.targetPath = TextUtil.nonNullOrDefault(targetPath, "", true);
        this.removeMode = removeMode;
        this.keepExisting = keepExisting;
        this.recursive = recursive;
        this.forceSync = forceSync;
        dialog = progressDialog;
    }

    @Override
    public void run()
    {
        Session session = null;
        FileTransferChannel httpChannel = null;
        BaseResponse response;
        CancellableRequest reqDevice;

        try
        {
            response = new ValueResponse();
            // The local task classes take the activity rather than a channel, so this branch opens
            // no session or channel and the finally block has nothing to return.
            if (activity.upid.isEmpty())
            {
                if (removeMode)
                {
                    reqDevice = new UnshareDirTask(activity, sourcePath, targetPath);
                }
                else
                {
                    reqDevice = new ShareDirectoryTask(activity, sourcePath, targetPath,
                            keepExisting, recursive, forceSync);
                }
            }
            else
            {
            	// A null session means transfer failed; the result code it wrote into response is
            	// the code the result runnable receives.
            	session = transfer(response);
                if (session == null)
                {
                    activity.getHandler().post(new FolderShareResultRunnable(activity, removeMode,
                            ResultCode.fromCode(response.getResCode()), dialog));
                    return;
                }
               	httpChannel = session.getConnection();
               	// Acquiring here is paired with the release in the finally block. The priority is
               	// set only after the channel is held.
               	httpChannel.acquire();
                httpChannel.setPriority((short) 32);

                if (removeMode)
                {
                    reqDevice = new RemoveShareCommand(httpChannel, sourcePath, targetPath);
                }
                else
                {
                    reqDevice = new ShareSetup(httpChannel, sourcePath, targetPath,
                            keepExisting, recursive, forceSync);
                }
                ((SocketCommand) reqDevice).setVerifyReply(true);
            }
            synchronized (activity.connectionLock)
            {
                // If a reload is pending, the request is cancelled before it is even published or
                // executed, so execute should end with a cancelled result code.
                if (activity.needsReload) reqDevice.cancel();
                activity.serverConnection = reqDevice;
            }
            reqDevice.execute();

            int getResult = ResultCode.MRET_SUCCESS.getCode();
            int result = ((BaseResponse)reqDevice.getResponse()).getResCode();
            // Success is judged by the response's result code rather than by the absence of an
            // exception from execute.
            if (getResult == result)
            {
            	BaseResponse baseResp = (BaseResponse)reqDevice.getResponse();
                // tell GUI thread to continue
                activity.getHandler().post(new FolderShareResultRunnable(activity, removeMode,
                		ResultCode.fromCode(baseResp.getResCode()), dialog));
            }
            else
            {
                // For these four codes the session is handed back early and set to null, so the
                // finally block does not give it back a second time. For any other failure code
                // the finally block handles the session.
                if ((ResultCode.MRET_ERR_CANCELED.getCode() == result) ||
                        (ResultCode.MRET_ERR_COMMUNICATION.getCode() == result) ||
                        (ResultCode.MRET_ERR_PENDING.getCode() == result) ||
                        (ResultCode.MRET_PENDING.getCode() == result))
                {
                    // a local request has no session to hand back
                    if (session != null)
                    {
                        session.release();
                        SessionPool pool;
                        // mCnnMgr is read under listLock, and the pool is then used outside the
                        // lock.
                        synchronized (activity.listLock) {
                            pool = activity.mCnnMgr;
                        }
                        if (pool != null) {
                            pool.giveBack(session);
                        }
                        else {
	                        // With no pool on the activity, the pool for upid is taken out of the
	                        // registry, given the session and put back. If the registry has none,
	                        // the session has only been released.
	                        pool = SessionPoolRegistry.getInstance().remove(activity.upid);
	                        if (null != pool) {
	                            pool.giveBack(session);
	                            SessionPoolRegistry.getInstance().add(pool);
                            }
                        }
                        session = null;
                    }

                    // The cancelled branch and the fall-through below post the same runnable built
                    // from the same code.
                    if (ResultCode.MRET_ERR_CANCELED.getCode() == result)
                    {
                        activity.getHandler().post(new FolderShareResultRunnable(activity, removeMode,
                                ResultCode.fromCode(result), dialog));
                        return;
                    }
                }
                activity.getHandler().post(new FolderShareResultRunnable(activity, removeMode,
                		ResultCode.fromCode(result), dialog));
                return;
            }
        }
        catch (Exception e)
        {
            // The session is released here but stays non-null, so the finally block still hands it
            // to a pool or releases it again.
            if (null != session) session.release();
        	activity.getHandler().post(new FolderShareResultRunnable(activity, removeMode,
        			ResultCode.MRET_ERR_FAIL, dialog));
        }
        finally
        {
            // The channel is released before the session is returned, which undoes the acquire
            // made when the session was opened.
            if (null != httpChannel) httpChannel.release();
            if (null != session) {
                SessionPool pool;
                synchronized (activity.listLock) {
                    pool = activity.mCnnMgr;
                }
                if (pool != null) pool.giveBack(session);
                else {
                    pool = SessionPoolRegistry.getInstance().remove(activity.upid);
                    if (pool != null) {
                        pool.giveBack(session);
                        SessionPoolRegistry.getInstance().add(pool);
                    }
                    else session.release();
                }
            }
        }
    }
}
