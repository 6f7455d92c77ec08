/*
 * Asks the backend to stop or resume sending a waiting file, on its own thread. It loads the
 * transfer record when none was given, then parses the record's file name into a TransferCommand.
 * If that command has a path, the request goes over a FileTransferChannel to the broker after a
 * Connector connects. If the path is empty, the request goes through CancelSendCommand on the
 * activity instead. The finally block sets the activity's flag on success and always posts a
 * SendFileResultRunnable, which dismisses the request dialog and reports any failure.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.command.CancelSendCommand;
import net.zenvalin.android.clnt.command.CancelSendSessionCommand;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.ResultHolder;
import net.zenvalin.store.WaitSendInfo;

class SubJobSendFileThread extends Thread {
    final SFLSubJobHistoryActivity activity;
    /**
     * Id used only to load the record when none was passed in.
     */
    private short taskId = 0;
    /**
     * Passed to setLongFlag once the request succeeds.
     */
    private int startPos = 0;
    /**
     * Sent to the backend in either kind of request.
     */
    private int startValue = 0;
    /**
     * Read by SendFileResultRunnable to choose the stop or resume failure message.
     */
    boolean isSendingPaused = true;
    /**
     * Null means the record must be loaded from the task manager first.
     */
    private WaitSendInfo info = null;

    /**
     * Creates instance of SubJobSendFileThread.
     * @param activity SFLSubJobHistoryActivity instance.
     * @param taskId task id.
     * @param info record of the transfer, or null to load it.
     * @param startPos position passed to the task manager on success.
     * @param startValue value passed to the send request.
     * @param isSendingPaused true to stop sending, false to resume.
     */
    SubJobSendFileThread(SFLSubJobHistoryActivity activity, short taskId, WaitSendInfo info, int startPos, int startValue, boolean isSendingPaused){
        super();
        this.activity = activity;
        this.taskId = taskId;
        this.startPos = startPos;
        this.startValue = startValue;
        this.isSendingPaused = isSendingPaused;
        this.info = info;
    }
    @Override
    public void run() {
        ResultHolder holder = new ResultHolder();
        try{
            // A record passed in is taken as valid, so the load step is skipped and the result
            // starts as success.
            if( null == info ){
                info = activity.taskManager.newRecord();
                holder.result = activity.taskManager.loadRecord(taskId, info);
            }else{
                holder.result = ResultCode.MRET_SUCCESS;
            }

            if( ResultCode.MRET_SUCCESS == holder.result ){
                //ask backend to stop or resume sending

                TransferCommand cmd = new TransferCommand();
                net.zenvalin.http.ResultHolder sessionErr = new net.zenvalin.http.ResultHolder();
                // The stored file name is parsed to get the path and the wait id.
                cmd.parseLine(info.getFileName());
                if( !cmd.getPathName().isEmpty() ){
                    // A channel is opened to the broker's address and port for the parsed path;
                    // sessionErr receives any error from that setup.
                    FileTransferChannel client = FileTransferChannel.create(AppPrefs.getInstance().getBrokerAddress(), AppPrefs.getInstance().getBrokerPort(), cmd.getPathName(), null, sessionErr);
                    try{
                        Connector connector = new Connector(info.getHash(), false);
                        // Mobile networks are allowed for this connection.
                        connector.setMobileAllowed(true);
                        // The request is sent only if the connection succeeds; otherwise the
                        // connect code becomes the result.
                        holder.result = connector.connect(client, activity.dataListener);
                        if( ResultCode.MRET_SUCCESS == holder.result ){
                            CancellableRequest request = new CancelSendSessionCommand(client, cmd.getWaitId(), startValue, isSendingPaused);
                            request.setCancelChecker(activity.dataListener);
                            request.sendRequest();
                            // The backend's response code replaces the connection result as the
                            // final outcome.
                            ResultCode rc = ResultCode.fromCode(((BaseResponse) request.getResponse()).getResCode());
                            holder.result = rc;
                        }
                    }catch(Exception e){
                        // Any exception in the channel path becomes MRET_ERR_FAIL, so the finally
                        // block still reports a failure.
                        holder.result = ResultCode.MRET_ERR_FAIL;
                    }finally{
                        // The channel is released on every exit from the try block.
                        if( null != client )
                            client.release();
                    }
                }else{
                    // With no path, the request is built from the activity instead of a broker
                    // channel.
                    CancellableRequest request = new CancelSendCommand(activity, cmd.getWaitId(), startValue, isSendingPaused);
                    request.setCancelChecker(activity.dataListener);
                    request.sendRequest();
                    ResultCode rc = ResultCode.fromCode(((BaseResponse)request.getResponse()).getResCode());
                    holder.result = rc;
                }

            }

        }finally{

            // The flag is changed only on success, and it uses the activity's taskId rather than
            // this thread's taskId.
            if( ResultCode.MRET_SUCCESS == holder.result ){
                //mark flag for the task true/false
                activity.taskManager.setLongFlag(activity.taskId, startPos, isSendingPaused, true);
            }

            // This post runs in finally, so the result reaches the UI even after a failure.
            activity.getHandler().post(new SendFileResultRunnable(this, holder));
        }
    }
}
