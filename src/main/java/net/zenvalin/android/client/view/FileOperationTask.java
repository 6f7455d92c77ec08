/*
 * Deletes remote entries on a background thread and reports each outcome to the file-list activity
 * through notifiers posted on its list handler. run() picks one of two paths from the list size
 * and the recursive flag: a single RemoveCommand on the joined path, or one RemoveDirCommand on
 * the current folder with a name filter. Both paths connect once, hold the session's channel while
 * the command runs, and publish the command under activity.mTransferLock. Sessions go back to the
 * activity's pool or the registry pool, and a final notifier is always posted with whether the
 * list should be refreshed.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.clnt.command.RemoveDirCommand;
import net.zenvalin.android.clnt.command.RemoveCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.Subtask;
import net.zenvalin.http.FileTransferChannel;

/**
 * Background delete of the entries in `items`. One non-recursive entry is removed with
 * RemoveCommand. Anything else becomes a single RemoveDirCommand on the current folder,
 * filtered to the selected names.
 */
class FileOperationTask extends RequestThread
{

    /**
     * Owning activity; it supplies the current query, the list handler, both locks, the session
     * pool and the device id used for pool lookup.
     */
    final SFLPTPFSFileListActivity activity;
    private List            items = null;
    private String          path = "";
    private boolean         recursive = false;
    /**
     * True when the show-hidden-files preference is off; it is passed to the RemoveDirCommand
     * filter.
     */
    private boolean         restricted = false;

    FileOperationTask(SFLPTPFSFileListActivity activity, String path, String queu, String targetu,
                      int opType, List items, boolean recursive)
    {
        super(activity, queu, targetu, opType);

        this.activity = activity;
        // A null path becomes the empty string.
        this.path = TextUtil.nonNullOrDefault(path, "", true);
        this.items = items;
        this.recursive = recursive;
        // Read once, when the task is built; later preference changes do not affect this task.
        this.restricted = !(AppPrefs.getInstance().isShowHiddenFile());
    }

    @Override
    public void run()
    {
        FileQuery query;
        // Local path for notifiers; it ends up holding the last joined entry path or the folder
        // path.
        String path = "";
        FileTransferChannel channel = null;
        Session session = null;
        SessionPool spool;
        boolean refresh = false;
        // Tells every notifier whether the batch (folder) path was taken.
        boolean multiple = false;

        try
        {
            query = activity.getCurrentQuery();
            // If either value is null, no command runs, and only the completion notifier in the
            // outer finally is posted, with refresh false.
            if(query != null && items != null)
            {
                // Example: recursive false with one item uses RemoveCommand; recursive false with
                // three items, or recursive true with one, uses RemoveDirCommand. With an empty
                // list and recursive false, the loop body never runs and no connection is made.
                if(!recursive && items.size() < 2)
                {
                    // Remove the entries one at a time
                    for(int i = 0; i < items.size(); i++)
                    {
                        Subtask item = (Subtask)items.get(i);
                        path = TextUtil.joinPath(query.getPath(), item.getName());
                        // The directory flag is only forwarded to the notifiers.
                        boolean isDir = FileType.TYPE_DIR == item.getState();
                        try
                        {
                            ValueResponse response = new ValueResponse();
                            // The session is opened once and reused. If connect fails, the
                            // ValueResponse carries its error to the notifier.
                            if(session == null)
                                session = connect(response);
                            if(session == null)
                            {
                                activity.getListHandler().post(new DeleteResultNotifier(activity, response, path, false, false, isDir, false));
                                // Returning still runs the outer finally, so the completion
                                // notifier is posted as well.
                                return;
                            }
                            channel = session.getConnection();
                            // The channel is held for the whole command; the inner finally
                            // releases it and nulls it so the outer finally does not release it
                            // again.
                            channel.acquire();
                            SocketCommand cmd = new RemoveCommand(channel, path, true, true, false, false, false);
                            cmd.setVerifyReply(true);
                            cmd.setListener(new DeleteResultNotifier(activity, null, path, false, false, isDir, false));
                            // The loading check and the publishing of mCurrentTranser share one
                            // lock. A command started while the activity is loading is cancelled
                            // before execute and is still published.
                            synchronized(activity.mTransferLock)
                            {
                                if(activity.isLoading())
                                    cmd.cancel();
                                activity.mCurrentTranser = cmd;
                            }
                            cmd.execute();
                            // The result code is read only after execute has returned.
                            int resCode = ((BaseResponse)cmd.getResponse()).getResCode();
                            if(ResultCode.MRET_SUCCESS.getCode() == resCode)
                            {
                                // Success only marks the list for refresh; the session stays open
                                // and is given back in the outer finally.
                                refresh = true;
                            } else
                            if(ResultCode.MRET_ERR_CANCELED.getCode() == resCode || ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == resCode || ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == resCode || ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == resCode || ResultCode.MRET_ERR_COMMUNICATION.getCode() == resCode || ResultCode.MRET_ERR_PENDING.getCode() == resCode || ResultCode.MRET_PENDING.getCode() == resCode)
                            {
                                // Connection-level result: drop the session so the next entry reconnects
                                session.release();
                                synchronized(activity.mConnectionLock)
                                {
                                    // The activity's pool is read under mConnectionLock; the
                                    // give-back itself happens outside the lock.
                                    spool = activity.mConnection;
                                }
                                if(spool != null)
                                {
                                    spool.giveBack(session);
                                } else
                                {
                                    // With no activity pool, the pool is taken out of the registry
                                    // by device id, given the session, and put back. If the
                                    // registry has none either, the session is only released.
                                    spool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
                                    if(spool != null)
                                    {
                                        spool.giveBack(session);
                                        SessionPoolRegistry.getInstance().add(spool);
                                    }
                                }
                                // Clearing the session keeps the outer finally from returning it a
                                // second time.
                                session = null;
                                // A cancel still refreshes the list and ends the task. Other
                                // connection-level codes leave refresh unchanged.
                                if(ResultCode.MRET_ERR_CANCELED.getCode() == resCode)
                                {
                                    refresh = true;
                                    return;
                                }
                            }
                        }
                        finally
                        {
                            if(channel != null)
                            {
                                channel.release();
                                channel = null;
                            }
                        }
                    }
                } else
                {
                    multiple = true;
                    // The folder itself is the command target; the chosen entries reach it only
                    // through the filter.
                    path = query.getPath();
                    try
                    {
                        ValueResponse response = new ValueResponse();
                        if(session == null)
                            session = connect(response);
                        if(session == null)
                        {
                            activity.getListHandler().post(new DeleteResultNotifier(activity, response, path, false, false, false, true));
                            return;
                        }
                        channel = session.getConnection();
                        channel.acquire();
                        // Each selected entry's name goes into a set, so duplicate names collapse
                        // into one filter entry.
                        HashSet<String> successList = new HashSet<String>();
                        Subtask listedFile;
                        for(Iterator it = items.iterator(); it.hasNext(); successList.add(listedFile.getName()))
                            listedFile = (Subtask)it.next();

                        // The same connect, acquire, publish and result handling as the
                        // single-entry path applies here.
                        RemoveDirCommand cmd = new RemoveDirCommand(channel, path);
                        // The filter takes the recursive flag, the hidden-file restriction and the
                        // selected names.
                        cmd.setFilter(recursive, restricted, successList);
                        cmd.setVerifyReply(true);
                        cmd.setListener(new DeleteResultNotifier(activity, null, path, false, false, false, true));
                        synchronized(activity.mTransferLock)
                        {
                            if(activity.isLoading())
                                cmd.cancel();
                            activity.mCurrentTranser = cmd;
                        }
                        cmd.execute();
                        int resCode = ((BaseResponse)cmd.getResponse()).getResCode();
                        if(ResultCode.MRET_SUCCESS.getCode() == resCode)
                        {
                            refresh = true;
                        } else
                        if(ResultCode.MRET_ERR_CANCELED.getCode() == resCode || ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == resCode || ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == resCode || ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == resCode || ResultCode.MRET_ERR_COMMUNICATION.getCode() == resCode || ResultCode.MRET_ERR_PENDING.getCode() == resCode || ResultCode.MRET_PENDING.getCode() == resCode)
                        {
                            // Connection-level result: drop the session
                            session.release();
                            synchronized(activity.mConnectionLock)
                            {
                                spool = activity.mConnection;
                            }
                            if(spool != null)
                            {
                                spool.giveBack(session);
                            } else
                            {
                                spool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
                                if(spool != null)
                                {
                                    spool.giveBack(session);
                                    SessionPoolRegistry.getInstance().add(spool);
                                }
                            }
                            session = null;
                            // A cancel marks the list for refresh and returns; the outer finally
                            // then posts the completion notifier.
                            if(ResultCode.MRET_ERR_CANCELED.getCode() == resCode)
                            {
                                refresh = true;
                                return;
                            }
                        }
                    }
                    finally
                    {
                        if(channel != null)
                        {
                            channel.release();
                            channel = null;
                        }
                    }
                }
            }
        }
        catch(Exception x)
        {
            if(session != null)
                session.release();
            BaseResponse response = new ValueResponse();
            // The failure is reported as MRET_ERR_FAIL with the exception message, against the
            // last path in use.
            response.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            response.setResult(x.getMessage());
            activity.getListHandler().post(new DeleteResultNotifier(activity, response, path, false, false, false, multiple));
        }
        finally
        {
            // Posted on every exit: normal end, early return or exception. The true argument marks
            // completion, and refresh tells the activity whether to reload.
            activity.getListHandler().post(new DeleteResultNotifier(activity, null, path, true, refresh, false, multiple));
            // The channel is non-null only if an exception skipped the inner finally.
            if(channel != null)
                channel.release();
            // A session left open on success or on a non-connection error is returned to a pool
            // here, using the same activity-then-registry order as the connection-level branches.
            if(session != null)
            {
                synchronized(activity.mConnectionLock)
                {
                    spool = activity.mConnection;
                }
                if(spool != null)
                {
                    spool.giveBack(session);
                } else
                {
                    spool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
                    if(spool != null)
                    {
                        spool.giveBack(session);
                        SessionPoolRegistry.getInstance().add(spool);
                    } else
                    {
                        session.release();
                    }
                }
            }
        }
    }

}
