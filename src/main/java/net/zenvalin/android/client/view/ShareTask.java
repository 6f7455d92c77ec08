/*
 * Worker thread that loads one page of the share list, starting at offset, and posts it to the
 * activity as a ShareResultRunnable. With an empty upid a local DeviceQueryTask runs; otherwise a
 * session from transfer supplies the channel for an LsShareCommand. After a successful listing, a
 * second request over a new TransferChannel to the host and credentials in AppPrefs fetches user
 * info, and each entry's user name is replaced from that lookup. Any failure before the lookup
 * posts the failure code with zero counts and a null list. A failed lookup still posts the page as
 * a success.
 */
package net.zenvalin.android.client.view;

import java.util.Hashtable;
import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CommandTask;
import net.zenvalin.android.clnt.command.DeviceQueryTask;
import net.zenvalin.android.clnt.command.GetUserInfoCommand;
import net.zenvalin.android.clnt.command.LsShareCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.UserInfo;

/** Loads a page of the share list and posts it to the activity */
class ShareTask extends ShareRequestThread
{
    final SFLShareActivity activity;
    private int offset=0;
    /**
     * mode is not interpreted here. It is passed unchanged to DeviceQueryTask or LsShareCommand.
     */
    private int mode=0;

    ShareTask(SFLShareActivity act, String path, String primaryNodeId,  int index, int offset, int mode)
    {
        super(act, path, primaryNodeId, index);
        this.activity = act;
        this.offset = offset;
        // Negative offsets are clamped, so an offset of -10 requests the page starting at 0.
        if (this.offset<0) this.offset = 0;
        this.mode = mode;
    }

    @Override
    public void run()
    {
        Session session = null;
        TransferChannel httpChannel = null;
        FileTransferChannel channel = null;
        UserListResponse userResponse;
        CancellableRequest reqDevice;
        try
        {
            userResponse = new UserListResponse();
            if (activity.upid.isEmpty())
            {
                reqDevice = new DeviceQueryTask(activity, activity.sharePath, null, offset, mode);
                // The request is published under connectionLock so another thread can cancel it.
                // If a reload is already pending, it is cancelled before it runs.
                synchronized (activity.connectionLock)
                {
                    if (activity.needsReload) {
                        reqDevice.cancel();
                    }
                    activity.serverConnection = reqDevice;
                }
                reqDevice.execute();
                int getResult = ResultCode.MRET_SUCCESS.getCode();
                int result = ((BaseResponse)reqDevice.getResponse()).getResCode();
                if (getResult != result)
                {
                    // A local request holds no session, so every non-success code, including these
                    // four, ends in the same failure post with offset and zero counts.
                    if 	((ResultCode.MRET_ERR_CANCELED.getCode() == result) ||
                            (ResultCode.MRET_ERR_COMMUNICATION.getCode() == result) ||
                            (ResultCode.MRET_ERR_PENDING.getCode() == result) ||
                            (ResultCode.MRET_PENDING.getCode() == result))
                    {
                        if (ResultCode.MRET_ERR_CANCELED.getCode() == result)
                        {
                            activity.getHandler().post(new ShareResultRunnable(
                                    activity, ResultCode.fromCode(result),
                                    offset, 0, 0, null));
                            return;
                        }
                    }
                    activity.getHandler().post(new ShareResultRunnable(activity, ResultCode.fromCode(result), offset, 0, 0, null));
                    return;
                }
            }
            else
            {
                // A null session means transfer failed, and the code it wrote into userResponse is
                // posted as the result.
                session = transfer(userResponse);
                if (session == null)
                {
                    activity.getHandler().post(new ShareResultRunnable(activity, ResultCode.fromCode(userResponse.getResCode()), offset, 0, 0, null));
                    return;
                }

               	channel = session.getConnection();
               	// The acquire is paired with channel.release in the finally block, and the
               	// priority is set only while the channel is held.
               	channel.acquire();
                channel.setPriority((short) 32);

                reqDevice = new LsShareCommand(channel, activity.sharePath, null, offset, mode);
                ((SocketCommand) reqDevice).setVerifyReply(true);

                synchronized (activity.connectionLock) {
                    if (activity.needsReload) reqDevice.cancel();
                    activity.serverConnection = reqDevice;
                }
                reqDevice.execute();

                int getResult = ResultCode.MRET_SUCCESS.getCode();
                int result = ((BaseResponse)reqDevice.getResponse()).getResCode(); 
                if (getResult != result)
                {
                    if ((ResultCode.MRET_ERR_CANCELED.getCode() == result) ||
                            (ResultCode.MRET_ERR_COMMUNICATION.getCode() == result) ||
                            (ResultCode.MRET_ERR_PENDING.getCode() == result) ||
                            (ResultCode.MRET_PENDING.getCode() == result))
                    {
                        // For these four codes the session is handed back at once and set to null
                        // so the finally block does not return it again. Other failure codes leave
                        // it to the finally block.
                        session.release();
                        SessionPool pool;
                        synchronized (activity.listLock) {
                            pool = activity.mCnnMgr;
                        }
                        if (pool != null) {
                            pool.giveBack(session);
                        }
                        else {
                            // With no pool on the activity, the pool for upid is taken out of the
                            // registry, given the session and added back. If the registry has
                            // none, the session has only been released.
                            pool = SessionPoolRegistry.getInstance().remove(activity.upid);
                            if (pool != null) {
                                pool.giveBack(session);
                                SessionPoolRegistry.getInstance().add(pool);
                            }
                        }
                        session = null;
                    	
                        if (ResultCode.MRET_ERR_CANCELED.getCode() == result)
                        {
                            activity.getHandler().post(new ShareResultRunnable(activity, ResultCode.fromCode(result), offset, 0, 0, null));
                            return;
                        }
                    }
                    activity.getHandler().post(new ShareResultRunnable(activity, ResultCode.fromCode(result), offset, 0, 0, null));
                    return;
                }
            }

            // Both branches reach this point only with a success code, so the response holds the
            // page's entries and total count.
            UserListResponse resp = (UserListResponse)reqDevice.getResponse();
            List<UserInfo> devices = (List<UserInfo>) resp.getUsers();
            // merge devices with users

            httpChannel = new TransferChannel();
            // If requestFileUrl does not return MRET_SUCCESS, the lookup is skipped and the page
            // is posted with the names from the listing.
            if (ResultCode.MRET_SUCCESS == MediaUtils.requestFileUrl(httpChannel,
            		AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort(),
            		AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), null,
            		activity.connectionListener))
            {
                // The lookup is given the listed entries themselves. Like the listing, it is
                // published for cancellation and also polls connectionListener through its cancel
                // checker.
                CancellableRequest reqUserServ = new GetUserInfoCommand(httpChannel, null, devices);
                synchronized (activity.connectionLock)
                {
                    if (activity.needsReload) reqUserServ.cancel();
                    activity.serverConnection = reqUserServ;
                }
                reqUserServ.setCancelChecker(activity.connectionListener);
                reqUserServ.execute();
                UserListResponse userListResp = (UserListResponse)reqUserServ.getResponse();
                // A failed lookup leaves every entry's name as the listing returned it.
                if (ResultCode.MRET_SUCCESS.getCode() == userListResp.getResCode())
                {
                    List<UserInfo> users = (List<UserInfo>) userListResp.getUsers();
                    // Hashtable rejects null keys and values. Null names are skipped, but a
                    // null user id throws, and the task then reports MRET_ERR_FAIL.
                    Hashtable<String, String> userMapping = new Hashtable<String, String>();
                    for (UserInfo user : users)
                    {
                    	// The user name returned by the lookup is mapped by user id, and users
                    	// whose name is null are left out of the map.
                    	String photoUrl = user.getUserName();
                        if (photoUrl != null) userMapping.put(user.getUserId(), photoUrl);
                    }

                    for (UserInfo device : devices)
                    {
                        String photoUrl = userMapping.get(device.getUserId());
                        // Each entry's name is overwritten with the mapped name. An entry whose
                        // user id is absent from the map gets null: if the lookup returns only
                        // user u1, an entry for u2 ends with a null name.
                        device.setUserName(photoUrl);
                    }
                }
            }

            // tell GUI thread to update the list view
            activity.getHandler().post(new ShareResultRunnable(activity,
                    ResultCode.MRET_SUCCESS,
                    offset,
                    devices.size(),
                    resp.getTotalCount(),
                    devices));
        }
        catch (Exception e)
        {
            // The session is released but stays non-null, so the finally block still returns it to
            // a pool or releases it again.
            if (null != session) session.release();
        	activity.getHandler().post(new ShareResultRunnable(activity, ResultCode.MRET_ERR_FAIL, offset, 0, 0, null));
        }
        finally
        {
        	// Both channels are released here: the lookup channel and the session channel that was
        	// acquired. This happens before the session is handed back.
        	if (null != httpChannel) httpChannel.release();
            if (null != channel) channel.release();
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
