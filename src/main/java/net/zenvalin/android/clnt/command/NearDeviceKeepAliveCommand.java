/*
 * Sends a "chkalive" request over a TransferChannel. The supplied session is reused and acquired
 * again on open, or a new channel is created when none was given; on release the session is
 * released and forgotten, while any other channel is simply released.
 */
package net.zenvalin.android.clnt.command;

import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class NearDeviceKeepAliveCommand extends CommandTask {

	private TransferChannel session = null;
	
	//////////////////////////////////////////////////////////////////////////////////////

	public NearDeviceKeepAliveCommand(TransferChannel conn) {
		super();
		session = conn;

		// Uses a 7 s I/O timeout, a 7 s send timeout and an 8 s receive timeout.
		setIoTimeout(7000);
		setSendTimeout(7000);
		setReceiveTimeout(8000);
	}
	
	
	@Override
	public String buildRequest() {
		StringBuffer sb = new StringBuffer();
		sb.append("chkalive\n");
		return sb.toString();
	}


	@Override
	protected void releaseConnection(TransferChannel channel) {
		// Only the held session is nulled, so a later open creates a fresh channel.
		if (session == channel) {
		    session.release();
	    	session = null;
		}
		else {
    		channel.release();
		}
	}
	
	
	@Override
	protected TransferChannel openConnection() {
		if (null == session) {
			session = new TransferChannel();
		}
		else {
			session.acquire();
		}
		return session;
	}

	
	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}
	
	
}
