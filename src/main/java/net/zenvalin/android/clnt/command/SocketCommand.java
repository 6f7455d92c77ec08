/*
 * A command goes through run, which calls sendAndReceive to open or acquire a channel, check the
 * session key when verifyReply is set, connect if needed, send the command as a header and
 * payload, read the reply header and payload, then hand the JSON text to the response from
 * createResponse. Each step polls in short slices, checks for cancellation before each attempt and
 * fails with a communication error when no progress is made within its timeout. Failures return
 * early after one handleResponse call, and finally releases the channel, so acquire and release
 * always pair. Subclasses supply buildCommand and createResponse and may adjust timeouts in their
 * constructors.
 */
package net.zenvalin.android.clnt.command;

import android.text.TextUtils;

import java.nio.ByteBuffer;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.ContentType;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.StatusCode;
import net.zenvalin.store.MessageType;

/**
 * Base class for commands sent over a {@link FileTransferChannel}.
 * Command handler should subclass this to build up command string and load the appropriate 
 * response.
 * The socket connection and release of the connection is handled by base class.
 */
public abstract class SocketCommand extends CancellableRequest {
	/**
	 * A channel passed in is reused; when it is null, openConnection creates one from host, port
	 * and localAddress and sets password as its session key.
	 */
	protected FileTransferChannel socket = null;
	protected String host = "";
	protected int port = 0;
	protected String localAddress = "";
	protected String password = "";
	protected boolean verifyReply = false;
	/**
	 * readTimeout limits the wait for the first reply data, connectTimeout limits later read
	 * stalls, replyTimeout limits send stalls and overallTimeout limits the connect loop.
	 */
	private int readTimeout = 60000;
	private int connectTimeout = 30000;
	private int replyTimeout = 30000;
	
	private int overallTimeout = 60000;
	
	public SocketCommand(FileTransferChannel socket) {
		this.socket = socket;
	}

	protected FileTransferChannel openConnection(ResultHolder retCode) {
		// use current connection if provided
		if (socket == null) {	
			socket = FileTransferChannel.create(host, port, localAddress, null, retCode);
			if (null != socket) {
				socket.setSessionKey(password);
			}
		} else {
	    	// A reused channel counts as opened successfully, since its creation result is not
	    	// known here.
	    	if (null != retCode) {
	    		retCode.returnCode = ResultCode.MRET_SUCCESS;
	    	}
	    	socket.acquire();
		}
		return socket;
	}	
	
	protected void releaseConnection(FileTransferChannel connection) {
		if (null != connection) {
			// The held channel is released and the field cleared, so a later run creates its own;
			// any other channel is only released, and null is ignored.
			if (socket == connection) {
				socket.release();
				socket = null;
			} else {
				connection.release();
			}
		}
	}

	protected void sendAndReceive(boolean doSend, boolean doRec) {
		BaseResponse bResp = createResponse();
		// With nothing to send or receive, success is reported without opening a channel.
		if (!doSend && !doRec) {
			bResp.setResCode(ResultCode.MRET_SUCCESS.getCode());
			handleResponse(bResp);
		} else {
			// readStep is 1 until the first reply bytes arrive, which chooses which timeout
			// governs the read wait.
			ResultCode res = ResultCode.MRET_ERR;
			int lastPosition = 0;
			long lastTime = 0;
			ResultHolder retCode = new ResultHolder();
			ByteBuffer netBuffer = null;
			int readStep = 1;
			String cmdMsg = TextUtil.nonNullOrDefault(buildCommand(),  "", false);
			FileTransferChannel connection = openConnection(retCode);
			if (ResultCode.MRET_SUCCESS != retCode.returnCode) {
				IoUtils.reportMessage(">>>>create socket fail....");
				bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
				handleResponse(bResp);
			} else {
				try {
					if (null == connection) {
						bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
						handleResponse(bResp);
						return;
					}
					// With verifyReply set, a channel without a session key is refused before any
					// data moves.
					if (verifyReply) {
						String pwd = connection.getSessionKey();
						if (null == pwd || TextUtils.isEmpty(pwd)) {
							bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
							handleResponse(bResp);
							return;
						}
					}
					connection.setTtl((int)70000);
					if (!connection.isConnected()) {
						lastTime = NetUtil.currentMillis();
						// Timeout and would-block results retry until overallTimeout has passed
						// since the first attempt; for example, with 60000 ms the loop stops after
						// about 60 s without a connection, and any other error ends it at once.
						do {
							if (isCancelled2()) {
								bResp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
								handleResponse(bResp);
								return;
							}
							res = connection.connect(2000, 500, 1500);
							if (ResultCode.MRET_SUCCESS == res) {
								break;// break by connected
							} else if (ResultCode.MRET_ERR_TIMEOUT != res && ResultCode.MRET_ERR_WOULDBLOCK != res) {
								bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
								handleResponse(bResp);
								return;
							}
						} while(overallTimeout >= NetUtil.unsignedDiff(lastTime,NetUtil.currentMillis()));
						
						if (ResultCode.MRET_SUCCESS != res) {
							bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
							handleResponse(bResp);
							return;
						}
					}
					
					FileHeader hdr = new FileHeader();
					if (doSend) {
						hdr.setLabel(String.valueOf(MessageType.COMMAND.getCode()));
						hdr.setStatus(StatusCode.SUCCESS);
						hdr.setText(cmdMsg);
						hdr.syncHeader(false);
						// i steps through the stages: 0 wraps the header, 1 wraps the payload and
						// 2 ends the loop; lastPosition and lastTime restart for each new buffer.
						int i = 0;
						while (true) { 
							if (null == netBuffer) {
								if (0 == i) {
									i++;
									netBuffer = ByteBuffer.wrap(hdr.getHeader());
								} else if (1 == i) {
									i++;
									netBuffer = ByteBuffer.wrap(hdr.getRawPayload());
								} else {
									// sent out header and payload
									break;
								}
								lastPosition = netBuffer.position();
								lastTime = NetUtil.currentMillis();
							}
							
							if (isCancelled2()) {
								bResp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
								handleResponse(bResp);
								return;
							}
							// One send attempt of up to 1 s; success clears netBuffer so the next
							// pass moves on to the next part.
							res = connection.sendBufferOnce(netBuffer, 1000, verifyReply);
							if (ResultCode.MRET_SUCCESS == res) {
								// clear to send next
								netBuffer = null;
							} else if (ResultCode.MRET_ERR_TIMEOUT != res && ResultCode.MRET_ERR_WOULDBLOCK != res) {
								bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
								handleResponse(bResp);
								return;
							}
							if (null != netBuffer) {
								// Any advance of the buffer position resets the stall timer, so
								// only a stall longer than replyTimeout fails, not a slow
								// transfer.
								if (lastPosition < netBuffer.position()) { // some data was sent
									lastPosition = netBuffer.position();
									lastTime = NetUtil.currentMillis();
								} else if (replyTimeout < NetUtil.unsignedDiff(lastTime,NetUtil.currentMillis())){
									// no progress within the reply timeout
									bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
									handleResponse(bResp);
									return;
								}
							} 
						}
						bResp.setResCode(ResultCode.MRET_SUCCESS.getCode());
					}
					
					// The reply is read into the same header object used for sending; the header
					// is taken first because it gives the payload length.
					if (doRec) {
						int i = 0;
						netBuffer = null;
						while (true) { 
							if (null == netBuffer) {
								if (0 == i) {
									i++;
									netBuffer = ByteBuffer.wrap(hdr.getHeader());
								} else if (1 == i) {
									i++;
									// A negative length means the header could not be parsed, so
									// the payload is never allocated.
									int hdrLength = hdr.parseHeaderLength();
									if (hdrLength < 0) {
										bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
										handleResponse(bResp);
										return;
									}
									hdr.setPayload(new byte[hdrLength]);
									netBuffer = ByteBuffer.wrap(hdr.getRawPayload());
								} else {
									// header and payload are read
									break;
								}
								lastPosition = netBuffer.position();
								lastTime = NetUtil.currentMillis();
							}
							
							if (isCancelled2()) {
								bResp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
								handleResponse(bResp);
								return;
							}
	
							// Each attempt waits up to 2 s, and a partly filled buffer counts as
							// progress.
							res = connection.sendBuffer(netBuffer, 2000);
							if (ResultCode.MRET_SUCCESS == res) {
								// clear to read next
								netBuffer = null;
							} else if (ResultCode.MRET_ERR_TIMEOUT != res && ResultCode.MRET_ERR_WOULDBLOCK != res) {
								bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
								handleResponse(bResp);
								return;
							}
							if (null != netBuffer) {
								if (lastPosition < netBuffer.position()) { // has data to receive
									lastPosition = netBuffer.position();
									lastTime = NetUtil.currentMillis();
									readStep = 0;
								} else {
									// Before any reply data the wait is readTimeout; after data
									// has arrived it is connectTimeout, so a KeepAliveCommand with
									// 7000 and 8000 waits 8 s for the first bytes and then 7 s per
									// stall.
									int nbtime = readStep != 0 ? readTimeout : connectTimeout;
									if (nbtime < NetUtil.unsignedDiff(lastTime,NetUtil.currentMillis())){ 
										// no data within the allowed period
										bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
										handleResponse(bResp);
										return;
									}
								}
							}
						}
						// Reading the header fields only after the whole payload has arrived
						// ensures the label, format and text come from the full reply.
						hdr.syncHeader(true);
	
						// parsed out so can process with current data
						MessageType msgType = MessageType.INVALIDMSG;
						try {
							// A label that is not a number leaves the type as INVALIDMSG, which
							// fails the check below.
							msgType = MessageType.fromCode(Integer.parseInt(hdr.getLabel()));
						} catch (Exception ex) {}
						// Only a text payload labelled JSON is given to the response; anything
						// else, or text the response does not accept, is a communication error.
						if (ContentType.TEXT == hdr.getFormat() && MessageType.JSON == msgType) {
							if (!bResp.accepts(hdr.getText())) {
								bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
							}
						} else {
							bResp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
						}
					}
					handleResponse(bResp);
				} catch (Exception ex) {
					// the connection is released below
				} finally {
					// Runs after each return in the try, so the channel is released however the
					// exchange ends.
					releaseConnection(connection);
				}
			}
		}		
	}
	
	protected void setReplyTimeout(int timeoutMs) {
		replyTimeout = timeoutMs;
	}
	
	public void setVerifyReply(boolean fnEnable) {
		verifyReply = fnEnable;
	}	

	/**
	 * A command run on a channel that stays open for later commands uses its session key, as
	 * setVerifyReply does.
	 */
	public void setReuse(boolean reuse) {
		setVerifyReply(reuse);
	}
	
	public abstract String buildCommand();
	
	@Override
	protected void run() {
		sendAndReceive(true, true);
	}
	
	public void setOverallTimeout(int timeoutMs) {
		overallTimeout = timeoutMs;
	}
	
	/**
	 * The first argument sets the limit for later read stalls and the second the limit for the
	 * first reply data, as used in sendAndReceive.
	 */
	protected void setTimeouts(int connMs, int readMs) {
		connectTimeout = connMs;
		readTimeout = readMs;
	}
	
	protected int getConnectTimeout() {
		return connectTimeout;
	}
	
	protected int getReadTimeout() {
		return readTimeout;
	}
	
	protected abstract BaseResponse createResponse();
	
	protected int getOverallTimeout() {
		return overallTimeout;
	}			
}
