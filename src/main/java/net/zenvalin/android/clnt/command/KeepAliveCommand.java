/*
 * Sends the "chkalive" command through SocketCommand and reads the reply into a ValueResponse. By
 * default it allows 7 s without send progress, 8 s for the first reply data and 7 s for later
 * stalls.
 */
package net.zenvalin.android.clnt.command;

import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.android.response.ValueResponse;

public class KeepAliveCommand extends SocketCommand {
	
	
	public KeepAliveCommand(FileTransferChannel socket) {
		super(socket);
		setReplyTimeout(7 * 1000);
		setTimeouts(7 * 1000, 8 * 1000);
	}

	public KeepAliveCommand(FileTransferChannel socket, int replyTO, int connTO, int readTO) {
		super(socket);
		setReplyTimeout(replyTO);
		setTimeouts(connTO, readTO);
	}
	
	/***
	 * the command string to build
	 * @return command string to run
	 */
	@Override
	public String buildCommand() {
		StringBuffer cmdr = new StringBuffer();
		cmdr.append("chkalive\n");
		return cmdr.toString();
	}
	
	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}
}
