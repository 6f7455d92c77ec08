package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.android.response.ValueResponse;

public class ModPasswdCommand extends CommandTask {
	private TransferChannel connection = null;
	private String userName = "";
	private String password = "";
	
	public ModPasswdCommand(TransferChannel socket, String user, String pswd) {
		userName = TextUtil.nonNullOrDefault(user, "", false);
		password = TextUtil.nonNullOrDefault(pswd, "", false);
		connection = socket;
	}
	
	/***
	 * the command string to build
	 * @return command string to run
	 */
	@Override
	public String buildRequest() {
		StringBuffer cmdr = new StringBuffer();
		cmdr.append("modpasswd\n")
			.append(TextUtil.cryptTextWithKey(userName, password, true));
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
