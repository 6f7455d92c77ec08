/*
 * Background thread that pauses or resumes a queued send and reports the result to the UI thread.
 * It loads the record if none was given, parses its command line, sends the cancel request either
 * through a broker channel to the target device or directly, and on success updates the stored
 * send state. A TransferDoneNotifier is always posted at the end.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.command.CancelSendCommand;
import net.zenvalin.android.clnt.command.CancelSendSessionCommand;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.store.ResultHolder;
import net.zenvalin.store.WaitSendInfo;
import net.zenvalin.response.BaseResponse;

class TransferStarter extends Thread {
	final SFLJobHistoryActivity activity;
	private short id = 0;
	boolean resume = true;
	private WaitSendInfo item = null;

	TransferStarter(SFLJobHistoryActivity activity,short taskId,
		WaitSendInfo item,boolean resume) {
		super();

		this.activity = activity;
		this.id = 0;
		this.resume = true;
		this.item = null;
		
		this.id = taskId;
		this.resume = resume;
		
		this.item = item;
	}

	@Override
	public void run() {
		ResultHolder holder = new ResultHolder();
		
		try {
			// Without a record, a new one is loaded from the store by id; a record that is passed
			// in is used as is.
			if(item == null) {
				item = activity.taskManager.newRecord();
				holder.result = activity.taskManager	
					.loadRecord(id,item);
			}
			else {
				holder.result = ResultCode.MRET_SUCCESS;
			}
			
			if(ResultCode.MRET_SUCCESS==holder.result) {
				TransferCommand cmd = new TransferCommand();
				// This holder is the HTTP package's own ResultHolder, separate from the store's
				// holder above.
				net.zenvalin.http.ResultHolder resHolder=new net.zenvalin.http.ResultHolder();
				
				cmd.parseLine(item.getFileName());
				
				// Files on another device (a target) are reached through a broker channel with
				// CancelSendSessionCommand; the phone's own go through CancelSendCommand.
				if(!cmd.getTarget().isEmpty()) {
					FileTransferChannel channel = FileTransferChannel
						.create(AppPrefs
						.getInstance().getBrokerAddress(),
						AppPrefs.getInstance().getBrokerPort(),
						cmd.getTarget(),null,resHolder);
					
					try {
						// The connector uses the record's hash, and mobile data is allowed for
						// this connection.
						Connector connector = new Connector(
							item.getHash(),false);
						
						connector.setMobileAllowed(true);
						holder.result = connector.connect(channel,
							activity.taskListener);
						
						if(ResultCode.MRET_SUCCESS==holder.result) {
							CancellableRequest req = new
								CancelSendSessionCommand(channel,
								cmd.getWaitId(),0,resume);
							req.setCancelChecker(activity.
								taskListener);
							req.send();
							
							BaseResponse resp = (BaseResponse)
								req.getResponse();
							holder.result = ResultCode
								.fromCode(resp.getResCode());
						}
					}
					catch(Exception e) {
						// Any error on the broker path becomes MRET_ERR_FAIL, so the notifier
						// shows the failure message.
						holder.result = ResultCode.MRET_ERR_FAIL;
					}
					finally {
						if(channel !=null) {
							// The channel is released whether or not the request succeeded.
							channel.release();
						}
					}
				}
				else {
					CancellableRequest req = new
						CancelSendCommand(activity,cmd.getWaitId(),
						0,resume);
					req.setCancelChecker(activity.taskListener);
					req.send();
					BaseResponse resp = (BaseResponse) req
						.getResponse();
					holder.result = ResultCode.fromCode(resp
							.getResCode());
				}
			}
		}
		finally {
			// The send state is written only after a successful request, using the taskId given to
			// the constructor.
			if(ResultCode.MRET_SUCCESS==holder.result) {
				activity.taskManager.updateSendState(id,resume,true);
			}
			
			// Posted in finally, so the UI is told even if loading or the direct request throws;
			// the holder then keeps the last result it was given.
			activity.getHandler().post(new TransferDoneNotifier(this,holder));
		}
	}
}
