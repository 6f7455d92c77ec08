/*
 * Runs on a worker thread, deleting a list of Subtask names one after another over a pooled
 * session and sending every result to the UI thread. Each item gets a RemoveCommand whose listener
 * is a PTPFSSearchDeleteResultHandler, and the command is registered as the activity's mainTask
 * under mainTaskLock. The session is kept across items, returned to its pool after the listed
 * failure codes and reopened by connect for the next item. A closing handler is posted from the
 * finally block, so the progress UI is dismissed whether the loop ends normally, breaks, returns
 * early or throws.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.RemoveCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.Subtask;

/**
 * Deletes each Subtask name in turn, reusing one session while the results allow it, and reports
 * every outcome through PTPFSSearchDeleteResultHandler.
 */
class BatchTransferTask extends BaseWorkerThread {

    /**
     * The destination path, device and sync type go to BaseWorkerThread; the source path is kept
     * locally after passing through TextUtil.nonNullOrDefault with an empty default.
     */
    BatchTransferTask(SFLPTPFSSearchResultActivity activity, String sourcePath, String destinationPath, String deviceToDeleteFrom, int sync_type, List items) {
        super(activity, destinationPath, deviceToDeleteFrom, sync_type);
        this.activity = activity;
        this.folderPath = TextUtil.nonNullOrDefault(sourcePath, "", true);
        this.items = items;
    }

    //
    // implement Runnable interface
    //
    @Override
    public void run() {

        // The connection and session are declared outside the try so the outer finally can release
        // or return whatever is still held when the loop ends or throws.
        FileTransferChannel fileConn = null;
        Session fileSession = null;
        ValueResponse localresult = null;
        // itemName keeps the name of the last item reached, so both the exception report and the
        // closing handler name the item that was in progress.
        String itemName = "";
        boolean abort = false;


        try {

            // Returning here still runs the outer finally, which posts the closing handler and so
            // clears the progress dialog even when there is nothing to delete.
            if(null == items) {
                return;
            }

            for(int nIdx = 0; nIdx < items.size(); nIdx++) {
                itemName = ((Subtask) items.get(nIdx)).getName();
                try {
                    localresult = new ValueResponse();
                    // always reuse the same connection
                    if(null == fileSession)
                        fileSession = connect(localresult, false);

                    // A null session means connect failed; localresult, which was passed to
                    // connect, is posted for this item and the rest of the list is skipped.
                    if (null == fileSession) {
                        activity.getHandler().post(new PTPFSSearchDeleteResultHandler(activity, localresult, itemName, false, false));
                        break;
                    }

                    fileConn = fileSession.getConnection();

                    // The connection is held for one command only; the inner finally releases it
                    // after each item.
                    fileConn.acquire();
                    SocketCommand cmd = new RemoveCommand(fileConn, itemName, true, true, false, false, false);
                    cmd.setVerifyReply(true);
                    // This listener is built without a result; its onResult posts a new handler
                    // that holds the command's actual response.
                    cmd.setResultListener(new PTPFSSearchDeleteResultHandler(activity, null, itemName, false, false));

                    // A cancel that was recorded before this command existed is applied to it
                    // here, and registering it as mainTask under the same lock keeps the check and
                    // the registration together for other holders of mainTaskLock.
                    synchronized (activity.mainTaskLock) {
                        if (activity.isCanceled()) {
                            cmd.cancel();
                        }
                        activity.mainTask = cmd;
                    }
                    cmd.execute();

                    int results[] = {
                            ResultCode.MRET_SUCCESS.getCode(),

                            ResultCode.MRET_ERR_CANCELED.getCode(),
                            ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode(),
                            ResultCode.MRET_ERR_SERVER_DISABLED.getCode(),
                            ResultCode.MRET_ERR_CONNECT_FAIL.getCode(),

                            ResultCode.MRET_ERR_COMMUNICATION.getCode(),
                            ResultCode.MRET_ERR_PENDING.getCode(),
                            ResultCode.MRET_PENDING.getCode(),
                    };

                    // Codes not in the array keep the session open and the loop moves on to the
                    // next item.
                    int resultCode = ((BaseResponse) cmd.getResult()).getResCode();

                    // Success sets abort, which reaches the closing handler as its silent flag;
                    // the loop still continues with the next item.
                    if (results[0] == resultCode) {
                        abort = true;
                    } else if (results[1] == resultCode || results[2] == resultCode || results[3] == resultCode ||
                            results[4] == resultCode || results[5] == resultCode || results[6] == resultCode || results[7] == resultCode) {
                        // For any listed non-success code the session is released and handed back,
                        // and fileSession is set to null so the next iteration opens a new one
                        // through connect.
                        fileSession.release();
                        // return the session to its pool
                        SessionPool fileSessionPool;
                        synchronized (activity.commLock) {
                            fileSessionPool = activity.ptpSession;
                        }
                        if (null != fileSessionPool) {
                            fileSessionPool.giveBack(fileSession);
                        } else {

                            // look up the session pool by the device id
                            fileSessionPool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
                            if (null != fileSessionPool) {
                                fileSessionPool.giveBack(fileSession);
                                SessionPoolRegistry.getInstance().add(fileSessionPool);
                            }
                        }
                        fileSession = null;

                        if (results[1] == resultCode) { // canceled, stop the batch
                            abort = true;
                            break;
                        }
                    }
                } finally {
                    // Releasing and nulling per item keeps the outer finally from releasing a
                    // connection that was already let go.
                    if (null != fileConn) {
                        fileConn.release();
                    }
                    fileConn = null;
                }
            }

        } catch (Exception e) {
            // Any exception ends the whole batch; its message becomes the result text of a failure
            // response for the current item.
            if(null != fileSession)
                fileSession.release();
            localresult = new ValueResponse();
            localresult.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            localresult.setResult(e.getMessage());

            activity.getHandler().post(new PTPFSSearchDeleteResultHandler(activity, localresult, itemName, false, false));
        } finally {
            // This closing post carries a null result with the refresh flag set, so its handler
            // only tears down the progress UI.
            activity.getHandler().post(new PTPFSSearchDeleteResultHandler(activity, null, itemName, true, abort));
            if (null != fileConn) {
                fileConn.release();
            }
            // A session still held here is returned to the ptpSession pool if one is set,
            // otherwise to the registry pool for the device, and is released when neither exists.
            if (null != fileSession) {
                // return the session to its pool
                SessionPool fileSessionPool;
                synchronized (activity.commLock) {
                    fileSessionPool = activity.ptpSession;
                }
                if (null != fileSessionPool) {
                    fileSessionPool.giveBack(fileSession);
                } else {
                    // look up the session pool by the device id
                    fileSessionPool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
                    if (null != fileSessionPool) {
                        fileSessionPool.giveBack(fileSession);
                        SessionPoolRegistry.getInstance().add(fileSessionPool);
                    } else {
                        fileSession.release();
                    }
                }
            }

        }
    }

    final SFLPTPFSSearchResultActivity activity;
    private String folderPath = "";

    /**
     * Raw list; each element is cast to Subtask, so an element of another type throws
     * ClassCastException and ends the batch through the catch block.
     */
    private List items = null;


}
