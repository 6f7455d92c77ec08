package net.zenvalin.android.clnt.command;

import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Sends "getseed", optionally tagged with a user id or a upid.
 */
public class SeedRequest extends CommandTask {
	private TransferChannel connection = null;
	/**
	 * A null id sends only the command line.
	 */
	private String id = null;
	private boolean isUserId = true;
	
	public SeedRequest (TransferChannel conn) {
		super ();
		connection = conn;
	}

	//============================================================================	
	public SeedRequest (TransferChannel conn, String iD, boolean uid) {
		super ();
		connection = conn;
		// With a null iD the uid flag is ignored and isUserId stays true.
		if (iD != null) {
			id = iD;
			isUserId = uid;
		}
	}

	//============================================================================	
	/**
	 * Builds and returns the request command text for this operation.
	 * @return String containing the entire request command (may be multi-line) to be sent to the server.
	 */
	@Override
	public String buildRequest () {
		StringBuffer buf = new StringBuffer ();
		// The newline is always appended, so a request without an id ends in '\n'.
		buf.append ("getseed").append ('\n');
		if (id != null) {
			// Format is the id, a tab, then "userid" or "upid".
			buf.append (id).append ('\t').append (isUserId ? "userid" : "upid");
		}
		return buf.toString ();
	}

	//============================================================================	
	@Override
	protected void releaseConnection (TransferChannel conn) { 
		// Releasing the held channel clears it, so the next open creates a new one.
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
		if (connection == null)
			connection = new TransferChannel ();
		else
			connection.acquire ();
		return connection;
	}

	//============================================================================	
	@Override
	protected BaseResponse createResponse () {
		return new ValueResponse ();
	}
};
