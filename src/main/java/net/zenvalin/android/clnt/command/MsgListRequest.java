package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.IdListResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Sends "getmsglist" for a user or device id and reads the answer into an IdListResponse.
 */
public class MsgListRequest extends CommandTask {
	private TransferChannel connection = null;
	public IdType idType = IdType.UPID;
	public String id = "";
	private String reserved = "";
	private String key = "";

	//============================================================================	
	public MsgListRequest (TransferChannel conn, String pwHash, IdType idSelect, String udid) {
		super();
		// The password hash is used only as the key that encrypts the id.
		key = TextUtil.nonNullOrDefault (pwHash, "", false) ;
		connection = conn;
		// A null udid keeps "", and a null idSelect keeps UPID.
		if (udid != null)
			id = udid;
		if (idSelect != null)
			idType = idSelect;
	}

	//============================================================================	
	/**
	 * Builds and returns the request command text for this operation.
	 * @return String containing the entire request command (may be multi-line) to be sent to the server.
	 */
	@Override
	public String buildRequest () {
		StringBuffer buf = new StringBuffer ();
		buf.append ("getmsglist").append ('\n')
			.append (IdType.UPID == idType ? "upid\t" : "devid\t").append (TextUtil.cryptTextWithKey(id, key, true));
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
		// The first call creates the channel. Later calls acquire the held one again.
		if (connection == null)
			connection = new TransferChannel ();
		else
			connection.acquire ();
		return connection;
	}

	//============================================================================	
	/**
	 * Returns a IdListResponse object initialized to hold response to this command
	 */
	@Override
	protected BaseResponse createResponse () {
		return new IdListResponse ();
	}
};
