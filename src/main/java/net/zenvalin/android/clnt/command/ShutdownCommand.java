/*
 * Sends a "shutdown" command with 7 s reply and transfer timeouts, and expects a ValueResponse
 * reply.
 */
package net.zenvalin.android.clnt.command;

import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

public class ShutdownCommand extends SocketCommand {
	public ShutdownCommand(FileTransferChannel conn) {
		super(conn);
		setReplyTimeout(7000);
		setTimeouts(7000, 7000);
	}
	
	
	@Override
	public String buildCommand() {
		StringBuffer sb = new StringBuffer();
		sb.append("shutdown\n");
		return sb.toString();
	}
	
	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}
	
}
