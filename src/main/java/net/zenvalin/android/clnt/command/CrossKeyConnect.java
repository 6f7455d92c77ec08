/*
 * Sets up a peer connection over a FileTransferChannel and sends it a "setcrossenckey" command. If
 * the channel is not yet connected and a TransferChannel session was supplied, the session is
 * first used to log in and push a WAKEUP message to the peer. The connect then retries in a loop
 * until it succeeds, fails outright, times out or is cancelled, re-sending wake-ups while it
 * waits. The command is then written as a header buffer followed by a payload buffer, with a stall
 * timeout. The session is acquired in run and released in its finally block, and stepCancelCheck
 * lets every sub-request see this task's cancel state.
 */
package net.zenvalin.android.clnt.command;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.IntListResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.StatusCode;

import java.nio.ByteBuffer;

public class CrossKeyConnect extends SocketCommand {
	
	private String  crossEncKey  = "";
	/**
	 * A negative index means no index line is appended to the command.
	 */
	private int     keyIndex     = -1;
	
	private TransferChannel session = null;
	
	/**
	 * Becomes true only through the overridden setOverallTimeout, so a caller-chosen timeout is
	 * never raised to 60 s or 90 s by run.
	 */
	private boolean extendedTimeout = false;

	//--------------------------------------------------
	
	private String remoteId = "";
	
	
	public CrossKeyConnect(FileTransferChannel channel, TransferChannel dbSession, String key, int idx) {
		super(channel);
		session = dbSession;
		crossEncKey = TextUtil.nonNullOrDefault(key, "", true);
		keyIndex = idx;
		// The same verifyReply value is passed to every sendBufferOnce call when the command is
		// written.
		setVerifyReply(false);
		// Calls the super method directly so that this 40 s default does not set extendedTimeout.
		super.setOverallTimeout(40000);
	}
	
	
	@Override
	public String buildCommand() {
		// For key "abc", remote id "dev1" and index 2 the text is "setcrossenckey\nabc\tdev1\n2",
		// assuming the key has no control characters to escape; with index -1 the last line is
		// left off.
		StringBuffer sb = new StringBuffer();
		sb.append("setcrossenckey\n").append(TextUtil.escapeControlChars(crossEncKey))
		  .append('\t').append(TextUtil.nonNullOrDefault(remoteId, "", true));
		if (0 > keyIndex) {
			; // do-nothing
		}
		else {
			sb.append('\n').append(String.valueOf(keyIndex));
		}
		return sb.toString();
	}



    /**
     * Returns true only when a WAKEUP push to the channel's user name is accepted with both a
     * success result code and a success first code. Any exception gives false.
     */
    private boolean checkChannelReady(FileTransferChannel channel) {
		try {
			CancellableRequest getDevList = null;

			// The session's auto-close flag serves as the logged-in marker: login runs only while
			// it is false.
			if (!session.getAutoClose()) {
				String listReply = null;
				getDevList = new SeedRequest(session);
				getDevList.setCancelChecker(stepCancelCheck);
				getDevList.execute();
				ValueResponse devListResponse = (ValueResponse) getDevList.getResult();
				if (ResultCode.MRET_SUCCESS.getCode() == devListResponse.getResCode()) {
					// The reply defaults to an empty string, so listReply stays null only when the
					// seed request did not succeed.
					listReply = TextUtil.nonNullOrDefault(devListResponse.getStrValue(), "", false);
				}
				if (null != listReply) {
					// need to login for authentication before operation
	  				CancellableRequest login = new LoginCommand(session, AppPrefs.getInstance().getUserId(),
	  								AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey(), null, listReply);
	  				login.setCancelChecker(stepCancelCheck);
	  				login.execute();
					BaseResponse responce = (BaseResponse) login.getResult();
	  				if (ResultCode.MRET_SUCCESS.getCode() == responce.getResCode()) {
						// Marking the session lets later calls skip the seed and login steps.
						session.setAutoClose(true);
					}
				}
			}

			if (session.getAutoClose()) {
				CancellableRequest wakeUpMessage = new PushMessage(session, AppPrefs.getInstance().getEncryptionKey(),
										MessageType.WAKEUP, TargetType.UPID, channel.getUserName());
				wakeUpMessage.setCancelChecker(stepCancelCheck);
				wakeUpMessage.execute();
				IntListResponse resMessage = (IntListResponse) wakeUpMessage.getResult();
				if (ResultCode.MRET_SUCCESS.getCode() == resMessage.getResCode() &&
						ResultCode.MRET_SUCCESS == resMessage.getCode(0)) {
					return true;
				}
			}
		}
		catch (Exception e) {
		}
  		return false;
    }



	@Override
	protected void run() {
		// Every exit path passes its result code to handleResponse exactly once before returning.
		BaseResponse response = createResponse();
		ResultCode result = ResultCode.MRET_ERR;
		long currTime = 0;
		long chkTime = 0;
		long connTime = 0;
		long writeTime = 0;
		ResultCode status = ResultCode.MRET_ERR;
		ResultHolder resHolder = new ResultHolder();
		FileTransferChannel channel = null;
	    boolean findCheckRequired = false;
		// Starts from the overall timeout (40000 ms unless the caller changed it) and may be
		// raised while the wake-up path is in use.
		int connectTimeout = getOverallTimeout();

			// On this failure path the method returns before the try block, so no session is
			// acquired.
			channel = openConnection(resHolder);
			if (ResultCode.MRET_SUCCESS != resHolder.returnCode) {
				IoUtils.reportMessage(">>>>create socket fail....");
				response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
				handleResponse(response);
				return;
			}

		try {
			// Paired with the release in the finally block.
			if (null != session) session.acquire();
			if (null == channel) {
				response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
				handleResponse(response);
				return;
			}

			// Must be set before buildCommand on the next line, because the command text includes
			// remoteId.
			this.remoteId = channel.getUserName();

			String cmd = TextUtil.nonNullOrDefault(buildCommand(), "", false);
			channel.setTtl(70000);

		  if (!channel.isConnected()) {
		  	if (null != session) {
			  	try {
		  			findCheckRequired = checkChannelReady(channel);
		  			// With the default 40 s timeout and an accepted wake-up, the limit becomes 60
		  			// s. If a caller set 120 s, extendedTimeout is true and the limit stays at 120
		  			// s.
		  			if (findCheckRequired && !extendedTimeout && (60000 > connectTimeout)) {
		  				connectTimeout = 60000;
		  			}
		  		}
		  		catch (Exception e) {
		  			findCheckRequired = false;
		  		}
      		}

      		currTime = NetUtil.currentMillis();
      		long startTime = currTime;
      		chkTime = currTime;
      		long sendTimeline = currTime;
    		while (true) {
      			if (isCancelled2()) {
      				IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$Connect Canceled.......");
            		response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
            		handleResponse(response);
					return;
      			}
          	    IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$Connect Start.......");
      			status = channel.connect(2000, 500, 1500);
				if (ResultCode.MRET_SUCCESS == status) {
					IoUtils.reportMessage(">>>>Task Execute : PTPConnect Success");
					// connTime is only the starting value of writeTime, which is overwritten when
					// the first buffer is prepared.
					connTime = startTime;
					break;
				}
				// retry for time out
				else if (ResultCode.MRET_ERR_TIMEOUT == status || ResultCode.MRET_ERR_WOULDBLOCK == status) {
	  				;
				}
	  			else if (ResultCode.MRET_ERR_PEER_NOT_FOUND == status && findCheckRequired) {
					channel.close();
		  			if (!extendedTimeout && (90000 > connectTimeout)) {
		  				connectTimeout = 90000;
		  			}
                    // wait a while before retrying
                    currTime = NetUtil.currentMillis();
                    long netTime = currTime;
                    do {
                        if (isCancelled2()) {
      				        IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$Connect Canceled.......");
            		        response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
            		        handleResponse(response);
					        return;
      			        }
                        try { Thread.sleep(1000); } catch(Exception ex){}
                        netTime = NetUtil.currentMillis();
                    } while (3500 >= NetUtil.unsignedDiff(currTime,netTime));
                    // Resets the 12 s reconnect timer, since the channel was just closed.
                    chkTime = netTime;
				}
				else {
					// Any other connect status ends the task with a connect failure.
					IoUtils.reportMessage(">>>>Task Execute : PTPConnect Fail");

            		response.setResCode(ResultCode.MRET_ERR_CONNECT_FAIL.getCode());
            		handleResponse(response);
					return;
				}

				IoUtils.reportMessage(">>>>Task Execute : PTPConnect TimeOut");

				currTime = NetUtil.currentMillis();
    			// Elapsed time is measured from the first connect attempt, not the last one.
    			if (connectTimeout < NetUtil.unsignedDiff(startTime,currTime)) {
					IoUtils.reportMessage(">>>>Task Execute : PTPConnect TimeOut Stop");

            		response.setResCode(ResultCode.MRET_ERR_CONNECT_FAIL.getCode());
            		handleResponse(response);
					return;
    			}
    			else {
    				// Without a session or an accepted wake-up, the loop retries the connect
    				// straight away.
    				if (null == session || !findCheckRequired) {
    					continue;
    				}
                    // Every 12 s without a connect, the channel is closed and the loop pauses 3 s
                    // before the next attempt.
                    if (12000 < NetUtil.unsignedDiff(chkTime,currTime)) {
                        channel.close();
                        try { Thread.sleep(3000); } catch(Exception ex){}
                        chkTime = currTime;
                    }
            		// set next wake-up time to half the timeout, with a minimum
	    			long wakeDelay = connectTimeout / 2;
	    			// Half the timeout is clamped upward. A 30000 ms timeout gives 15000, raised
	    			// to 20000. A 40000 ms timeout gives 20000, raised to 30000. A 90000 ms
	    			// timeout keeps 45000.
	    			if (20000 > wakeDelay) {
	    				wakeDelay = 20000;
	    			}
	    			else if (30000 > wakeDelay) {
	    				wakeDelay = 30000;
	    			}
					// sendTimeline starts at the first attempt, so the first re-sent wake-up waits
					// a full wakeDelay.
					if (wakeDelay < NetUtil.unsignedDiff(sendTimeline,currTime)) {
                        sendTimeline = currTime;
						CancellableRequest wakeUpMessage = new PushMessage(session, AppPrefs.getInstance().getEncryptionKey(),
												MessageType.WAKEUP, TargetType.UPID, channel.getUserName());
						wakeUpMessage.setCancelChecker(stepCancelCheck);
						wakeUpMessage.execute();
						IntListResponse resMessage = (IntListResponse) wakeUpMessage.getResult();
						// A rejected wake-up goes straight back to the connect loop.
						if (ResultCode.MRET_SUCCESS.getCode() != resMessage.getResCode() ||
								ResultCode.MRET_SUCCESS != resMessage.getCode(0)) {
							continue;
						}
		                // After an accepted wake-up the loop waits 3 s, checking for cancel each
		                // second, before reconnecting.
		                for (int i = 0; i < 3; i++) {
		      			    if (isCancelled2()) {
		      				    IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$Connect Canceled.......");
		            		    response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
		            		    handleResponse(response);
						        return;
		      			    }
		      			    try { Thread.sleep(1000); } catch(Exception ex){}
		                }
					}
				}
      		}
		  }

			FileHeader outHdr = new FileHeader();
			outHdr.setLabel(String.valueOf(net.zenvalin.store.MessageType.COMMAND.getCode()));
			outHdr.setStatus(StatusCode.SUCCESS);
			outHdr.setText(cmd);
			// The header is synced here, before its header and payload bytes are read below.
			outHdr.syncHeader(false);
	
			ByteBuffer bcmd = null;
			int idx = 0;
			int tmpIdx = 0;
			writeTime = connTime;

			// idx works as a step counter: 0 loads the header, 1 loads the payload and 2 ends the
			// loop. Each buffer is resent until sendBufferOnce reports success.
			while (3 > idx) {
	      			if (null == bcmd) {
		   				if (0 == idx) {
				            ++idx;
			    			bcmd = ByteBuffer.wrap(outHdr.getHeader());
		    			}
		    			else if (1 == idx) {
				            ++idx;
			    			bcmd = ByteBuffer.wrap(outHdr.getRawPayload());
		    			}
		    			else {
				            ++idx;
		   				    break;
		    			}
		    			// Records the buffer position so that partial progress can be detected
		    			// after each timed-out send.
		    			tmpIdx = bcmd.position();
				    	writeTime = NetUtil.currentMillis();
	      			}
	      			if (isCancelled2()) {
            			response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
            			handleResponse(response);
						return;
		  			}
					status = channel.sendBufferOnce(bcmd, 1000, verifyReply);
					if (ResultCode.MRET_SUCCESS == status) {
                        IoUtils.reportMessage(">>>>Task Execute : PTPWrite Success");
	    				// Clearing the buffer makes the next pass load the following step.
	    				bcmd = null;
	    			}
		    		// retry for time out
		    		else if (ResultCode.MRET_ERR_TIMEOUT == status || ResultCode.MRET_ERR_WOULDBLOCK == status) {
	  					;
	    			}
	    			else {
	                    IoUtils.reportMessage(">>>>Task Execute : PTPWrite Error");
            			response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
            			handleResponse(response);
						return;
	    			}
					IoUtils.reportMessage(">>>>Task Execute : PTPWrite TimeOut");

					if (null != bcmd) {
		    			// if progress is being made, reset wait counter
						if (tmpIdx < bcmd.position()) {
							tmpIdx = bcmd.position();
					    	writeTime = NetUtil.currentMillis();
			    			continue;
			    		}

						currTime = NetUtil.currentMillis();
		    			// The write fails only after 30 s with no progress on the current buffer.
		    			if (30000 < NetUtil.unsignedDiff(writeTime,currTime)) {
		                    IoUtils.reportMessage(">>>>Task Execute : PTPWrite TimeOut and Stop");

	            			response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
	            			handleResponse(response);
							return;
		    			}
					}

					// repeat same step for IO with timeout
	    			continue;
			}

    		// Reached only after both the header and the payload buffers were fully sent.
    		response.setResCode(ResultCode.MRET_SUCCESS.getCode());
			handleResponse(response);
			return;
		}
		catch(Exception e) {
			e.printStackTrace();
			response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
			handleResponse(response);
		}
        finally {
        	if (null != session) {
	        	session.release();
	        	// Nulling the field keeps the session from being released a second time.
	        	session = null;
    		}
    		releaseConnection(channel);
        }
	}
	
	
	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}

	@Override
	public void setOverallTimeout(int ttl) {
		// Marks the timeout as chosen by the caller, so run will not raise it.
		extendedTimeout = true;
		super.setOverallTimeout(ttl);
	}

	/**
	 * Passed to the SeedRequest, LoginCommand and PushMessage sub-requests so that cancelling this
	 * task also stops them.
	 */
	CancelCallback stepCancelCheck = new ConnectCancelCheck(this);

}
