/*
 * Builds a "moduser" request carrying a user name, display name and user folder, and supplies the
 * channel it runs on. A channel given to the constructor is acquired for each run and released
 * afterwards; without one, a new channel is created and dropped once released.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.android.response.ValueResponse;

public class ModUserCommand extends CommandTask {
	private TransferChannel connection = null;
	private String userName = "";
	private String displayName = "";
	private String userFolder = "";
	
	public ModUserCommand(TransferChannel socket, String user, String dispName, String userHome) {
		userName = TextUtil.nonNullOrDefault(user, "", false);
		displayName = TextUtil.nonNullOrDefault(dispName, "", false);
		userFolder = TextUtil.nonNullOrDefault(userHome, "", false);
		connection = socket;
	}
	
	/***
	 * the command string to build
	 * @return command string to run
	 */
	@Override
	public String buildRequest() {
		StringBuffer cmdr = new StringBuffer();
		// Each value is escaped and, when empty, replaced by a tab so that each of the three lines
		// stays present; the last line has no trailing newline.
		cmdr.append("moduser\n")
			.append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(userName), "\t")).append("\n")
			.append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(displayName), "\t")).append("\n")
			.append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(userFolder), "\t"));
		return cmdr.toString();
	}
	
	/**
	 * release the socket
	 */
	@Override
	protected void releaseConnection(TransferChannel socket) {
		// Releasing the held channel also clears the field, so the next openConnection creates a
		// fresh one.
		if (connection == socket) {
			connection.release();
			connection = null;
		} else {
			socket.release();
		}
	}
	

	/**
	 * open the socket to run command (use existing channel in case 
	 * given one) 
	 */
	@Override
	protected TransferChannel openConnection() {
		// use current connection if provided
		if (connection == null) {
			// A new channel gets no remote address here.
			connection = new TransferChannel();
		} else {
	    	// Acquiring the supplied channel pairs with the release in releaseConnection, so the
	    	// caller's own reference stays valid.
	    	connection.acquire();
		}
		return connection;
	}	

	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}
}
