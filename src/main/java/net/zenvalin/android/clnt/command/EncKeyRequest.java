package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Sends "getenckey" for a user and reads the answer into a PasswordKeyResponse.
 */
public class EncKeyRequest extends CommandTask {
	private TransferChannel connection = null;
	private String userId = "";
	/**
	 * A null sequence means no sequence line is sent.
	 */
	private Long sequence = null;
	private String host = AppPrefs.getInstance().getAcenterHost();
	/**
	 * host and port are read only when this request creates its own channel.
	 */
	private int port = AppPrefs.getInstance().getAcenterPort();

	//============================================================================	
	public EncKeyRequest (TransferChannel conn, String user) {
		super();
		userId = TextUtil.nonNullOrDefault (user, "", false) ;
		connection = conn;
	}

	//============================================================================	
	public EncKeyRequest (TransferChannel conn, String user, long seq) {
		userId = TextUtil.nonNullOrDefault (user, "", false) ;
		connection = conn;
		// Any long, including 0, is boxed and so adds the sequence line.
		sequence = seq; 
	}

	//============================================================================	
	/**
	 * Builds and returns the request command text for this operation.
	 * @return String containing the entire request command (may be multi-line) to be sent to the server.
	 */
	@Override
	public String buildRequest () {
		StringBuffer buf = new StringBuffer ();
		buf.append ("getenckey").append ('\n')
		.append (TextUtil.escapeControlChars(userId));
		if (sequence != null) {
			buf.append ('\n').append (sequence);
		}
		return buf.toString ();
	}

	//============================================================================	
	@Override
	protected void releaseConnection (TransferChannel conn) { 
		// Releasing the held channel clears it, so the next open creates a new one with host and
		// port.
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
		// The first call creates the channel and sets its address. Later calls acquire the held
		// one again.
		if (connection == null) {
			connection = new TransferChannel ();
			connection.setRemoteAddress(host, port);
		}
		else
			connection.acquire ();
		return connection;
	}

	//============================================================================	
	/**
	 * Returns a PasswordKeyResponse object to hold the response to this command
	 */
	@Override
	protected BaseResponse createResponse () {
		return new PasswordKeyResponse ();
	}
};
