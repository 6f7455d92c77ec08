/*
 * Requests the state of one server job with a getjob request, and parses the reply into a
 * FileOperationResponse.
 */
package net.zenvalin.android.clnt.command;

import net.zenvalin.android.response.FileOperationResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

public class JobStatusRequest extends SocketCommand {
	private int jobId = 0;
	private boolean statusOnly = true;

	public JobStatusRequest(FileTransferChannel connection, int id, boolean getStatus) {
		super(connection);
		jobId = id;
		statusOnly = getStatus;
	}

	@Override
	public String buildCommand() {
		StringBuffer buf = new StringBuffer ();
		// For job id 7 with statusOnly true, the text is getjob, 7, statusonly on three lines.
		buf.append ("getjob").append ('\n').append (String.valueOf(jobId));
		if (statusOnly)
			buf.append ('\n').append ("statusonly");
		return buf.toString ();
	}

	@Override
	protected BaseResponse createResponse() {
		return new FileOperationResponse();
	}

}
