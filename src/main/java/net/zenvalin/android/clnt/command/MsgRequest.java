package net.zenvalin.android.clnt.command;

import net.zenvalin.android.response.MessageResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Sends "getmsg" for one message id and reads the answer into a MessageResponse.
 */
public class MsgRequest extends CommandTask {
	private TransferChannel connection = null;
	private long msgId = 0;
	
	//============================================================================	
	public MsgRequest (TransferChannel conn, long id) {
		super();
		connection = conn;
		msgId = id;
	}

	//============================================================================	
	/**
	 * Builds and returns the request command text for this operation.
	 * @return String containing the entire request command (may be multi-line) to be sent to the server.
	 */
	@Override
	public String buildRequest () {
		StringBuffer buf = new StringBuffer ();
		// The id is sent in decimal, with no padding.
		buf.append ("getmsg").append ('\n').append (String.valueOf(msgId));
		return buf.toString ();
	}

	//============================================================================	
	@Override
	protected void releaseConnection (TransferChannel conn) { 
		// Releasing the held channel clears it, so the next openConnection creates a new one.
		if (connection == conn) {
			// our own connection: release it and forget it
			connection.release ();
			connection = null;
		}
		else
			conn.release ();
	}

	//============================================================================	
	/**
	 * Returns the connection to use, creating it if needed or acquiring the existing one.
	 */
	@Override
	protected TransferChannel openConnection () {
		// The first call creates the channel. Later calls acquire the held one again.
		if (connection == null)
			connection = new TransferChannel ();
		else
			connection.acquire ();
		return connection;
	}

	//============================================================================	
	/**
	 * Returns a MessageResponse object initialized to hold response to this command
	 */
	@Override
	protected BaseResponse createResponse () {
		return new MessageResponse ();
	}
};
