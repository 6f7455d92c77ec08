/*
 * Sends a cancel request for one job over a FileTransferChannel and expects a ValueResponse reply;
 * the request text is the keyword line followed by the job id.
 */
package net.zenvalin.android.clnt.command;

import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

public class CancelJobCommand extends SocketCommand {

	private int jobId = 0;
	
	public CancelJobCommand(FileTransferChannel conn, int job) {
		super(conn);
		jobId = job;
	}
	
	@Override
	public String buildCommand() {
		StringBuffer sb = new StringBuffer();
		// For job 7 the request is "canceljob\n7"; the id is always written, including the default
		// 0.
		sb.append("canceljob\n").append(String.valueOf(jobId));
		return sb.toString();
	}
	
	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}


}
