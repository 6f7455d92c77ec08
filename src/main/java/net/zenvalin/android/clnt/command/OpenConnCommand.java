/*
 * Builds an "openconn" request of five newline-separated lines: the command name, host name, user
 * name, token and session id. The token is either passed in already encoded or encrypted from a
 * raw token and key when the request is built. A channel given to the constructor is acquired per
 * run and released afterwards; otherwise a new channel is created and pointed at the host and port
 * read from the app preferences.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.android.response.ValueResponse;

public class OpenConnCommand extends CommandTask {
	private TransferChannel connection = null;
	private String hostName = "";
	private long sessionId = 0;
	private String userName = "";
	private String token = "";
	private String encodedToken = "";
	private String secret = "";
	/**
	 * Read from the preferences when the object is built and used only when this command creates
	 * its own channel; the constructor's host parameter goes into the request instead.
	 */
	private String host = AppPrefs.getInstance().getAcenterHost();
	private int port = AppPrefs.getInstance().getAcenterPort();
	
	/**
	 * Use this form when the token is already encoded; it is sent as given.
	 */
	public OpenConnCommand(TransferChannel socket, String host, long sessionId, String user, String encodedToken) {
		this.hostName = TextUtil.nonNullOrDefault(host, "", false);
		this.sessionId = sessionId;
		this.userName = TextUtil.nonNullOrDefault(user, "", false);
		this.encodedToken = TextUtil.nonNullOrDefault(encodedToken, "", true);
		this.connection = socket;
	}

	/**
	 * Use this form with a raw token and key; the token is encrypted with the key in buildRequest.
	 */
	public OpenConnCommand(TransferChannel socket, String host, long sessionId, String user, String tokenString, String encodeKey) {
		this.hostName = TextUtil.nonNullOrDefault(host, "", false);
		this.sessionId = sessionId;
		this.userName = TextUtil.nonNullOrDefault(user, "", false);
		this.token = TextUtil.nonNullOrDefault(tokenString, "", false);
		this.secret = TextUtil.nonNullOrDefault(encodeKey, "", false);
		this.connection = socket;
	}
	
	/***
	 * the command string to build
	 * @return command string to run
	 */
	@Override
	public String buildRequest() {
		StringBuffer cmdr = new StringBuffer();
		cmdr.append("openconn\n").append(TextUtil.escapeControlChars(hostName)).append("\n")
			.append(TextUtil.escapeControlChars(userName)).append("\n")
			.append(encodedToken.isEmpty() ? TextUtil.cryptTextWithKey(token, secret, true) : encodedToken)
			.append("\n").append(String.valueOf(sessionId));
		return cmdr.toString();
	}
	
	/**
	 * release the socket
	 */
	@Override
	protected void releaseConnection(TransferChannel socket) {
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
			connection = new TransferChannel();
			// Only a channel created here gets an address; a supplied channel keeps its own.
			connection.setRemoteAddress(host, port);
		} else {
	    	connection.acquire();
		}
		return connection;
	}	

	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}
}
