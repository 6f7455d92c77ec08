/*
 * Asks the server to stop or resume a queued send off the UI thread and reports back through the
 * activity's handler. run uses the cached record or loads one by transferId, parses its file name
 * into a TransferCommand and issues a cancel-send request, over a new channel to the command's
 * target when one is set. The finally block saves the new send state on success and posts a
 * SendFileCompletionTask carrying the ResultHolder both share.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.command.CancelSendCommand;
import net.zenvalin.android.clnt.command.CancelSendSessionCommand;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.ResultHolder;
import net.zenvalin.store.WaitSendInfo;

class SendFileThread extends Thread {
    final SFLBaseExplorerActivity activity;

    private short transferId = 0;
    /**
     * True requests a stop and false a resume; the completion task also reads it to pick its
     * failure text.
     */
    boolean stopping = true;

    private WaitSendInfo request = null;     //can be null, or cached sending info

    SendFileThread(SFLBaseExplorerActivity activity, short transferId, WaitSendInfo sendingInfo, boolean stop) {
        super();
        this.activity = activity;
        this.transferId = transferId;
        this.stopping = stop;
        this.request = sendingInfo;
    }

    @Override
    public void run() {
        ResultHolder result = new ResultHolder();

        try {
            // With no cached record one is loaded by transferId; a failed load skips the request
            // and goes straight to the finally block.
            if (null == request) {
                request = DownloadManager.getInstance().newRecord();
                result.result = DownloadManager.getInstance().loadRecord(transferId, request);
            }
            else {
                result.result = ResultCode.MRET_SUCCESS;
            }
            if (ResultCode.MRET_SUCCESS == result.result) {
                TransferCommand transferCmd = new TransferCommand();
                net.zenvalin.http.ResultHolder sessionErr = new net.zenvalin.http.ResultHolder();
                transferCmd.parseLine(request.getFileName());
                // An empty target sends the request through the activity instead of over a
                // dedicated channel.
                if (!transferCmd.getTarget().isEmpty()) {
                    //create session connection for cancellation
                    FileTransferChannel uploader = FileTransferChannel.create(AppPrefs.getInstance().getBrokerAddress(), AppPrefs.getInstance().getBrokerPort(), transferCmd.getTarget(), null, sessionErr);
                    try {
                        // Check if we can proceed.
                        Connector connector = new Connector(request.getHash(), false);
                        connector.setMobileAllowed(true);
                        // The connect result is kept in the holder, so a failed connect is what
                        // gets reported.
                        if (ResultCode.MRET_SUCCESS == (result.result = connector.connect(uploader, activity.downloadPathHandler))) {
                            CancellableRequest sendPauseTask = new CancelSendSessionCommand(uploader, transferCmd.getWaitId(), 0, stopping);
                            sendPauseTask.setCancelChecker(activity.downloadPathHandler);
                            sendPauseTask.execute();
                            // The response's code replaces the connect result as the final
                            // outcome.
                            result.result = ResultCode.fromCode(((BaseResponse) sendPauseTask.getResponse()).getResCode());
                        }
                    }
                    catch (Exception e) {
                        // Any exception from connecting or the request becomes MRET_ERR_FAIL, and
                        // finally still releases the channel.
                        result.result = ResultCode.MRET_ERR_FAIL;
                    }
                    finally {
                        if (null != uploader) {
                            uploader.release();
                        }
                    }
                }
                else {
                    CancellableRequest sendPauseTask = new CancelSendCommand(activity, transferCmd.getWaitId(), 0, stopping);
                    sendPauseTask.setCancelChecker(activity.downloadPathHandler);
                    sendPauseTask.execute();
                    result.result = ResultCode.fromCode(((BaseResponse) sendPauseTask.getResponse()).getResCode());
                }
            }
        }
        finally {
            // This runs even when an exception escapes above, so the completion task is still
            // posted; the stored send state changes only on success.
            if (ResultCode.MRET_SUCCESS == result.result) {
                DownloadManager.getInstance().updateSendState(transferId, stopping, true);
            }
            activity.getHandler().post(new SendFileCompletionTask(this, result));
        }

    }
}
