package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

import java.util.List;

/**
 * Sends an "addfriend" request over a TransferChannel and reads the answer into a ValueResponse.
 */
public class FriendShareRequest extends CommandTask {
	private TransferChannel connection = null;
	private String userId = "";
	private String friendId = "";
	private List friends = null;

	//============================================================================	
	public FriendShareRequest (TransferChannel conn, String user, String friend, List friendlist) {
		super();
		// A null user or friend id becomes "", so buildRequest never sees null.
		userId = TextUtil.nonNullOrDefault (user, "", false) ;
		friendId = TextUtil.nonNullOrDefault (friend, "", false) ;
		friends = friendlist; 
		connection = conn;
	}

	//============================================================================	
	/**
	 * Builds and returns the request command text for this operation.
	 * @return String containing the entire request command (may be multi-line) to be sent to the server.
	 */
	@Override
	public String buildRequest () {
		StringBuffer buf = new StringBuffer ();
		// Lines are the command name, the user id, the friend id, then one per list name. An empty
		// id is sent as a tab so its line is never blank.
		buf.append ("addfriend").append ('\n')
			.append (TextUtil.defaultIfEmpty (TextUtil.escapeControlChars(userId), "\t")).append ('\n')
			.append (TextUtil.defaultIfEmpty (TextUtil.escapeControlChars(friendId), "\t"));

		if (friends != null) {
			// one entry per line, empty entries are skipped
			for (Object obj : friends) {
				// Every list entry must be a String, or this cast throws ClassCastException.
				String name = (String)obj;
				if (name != null && !name.isEmpty()) {
					buf.append('\n').append(TextUtil.escapeControlChars(name));
				}
			}
		}
		return buf.toString ();
	}

	//============================================================================	
	@Override
	protected void releaseConnection (TransferChannel conn) { 
		// Releasing the held channel also clears it, so the next openConnection creates a new one.
		// Any other channel is only released.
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
		// The first call creates the channel. Each later call acquires the held one again, so
		// every open needs a matching releaseConnection.
		if (connection == null)
			connection = new TransferChannel ();
		else
			connection.acquire ();
		return connection;
	}

	//============================================================================	
	/**
	 * Returns a ValueResponse object to hold the response to this command
	 */
	@Override
	protected BaseResponse createResponse () {
		return new ValueResponse ();
	}
};
