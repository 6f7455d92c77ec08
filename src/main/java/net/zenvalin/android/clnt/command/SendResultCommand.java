/*
 * Builds a getsendresult request that reports results for a session over a socket, and parses the
 * reply into a TransferListResponse.
 */
package net.zenvalin.android.clnt.command;

import net.zenvalin.android.response.TransferListResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

import java.util.List;

public class SendResultCommand extends SocketCommand {
	private int sessionId = 0;
	private int maxCount = 0;
	private int timeout = 0;
	private List results = null;
	
	public SendResultCommand(FileTransferChannel conn, int sess, int max, int time, List resultList) {
		super (conn);
		sessionId = sess;
		maxCount = max;
		timeout = time;
		results = resultList;
		// Keeps the read timeout longer than the wait the request asks for. For example, time
		// 30000 with a read timeout of 20000 gives 35000, while time 0 leaves the timeouts
		// unchanged.
		if (time > 0 && time >= getReadTimeout()) {
			// make sure that read timeout is extended past the remote timeout
			setTimeouts(getConnectTimeout(), time + 5000);
		}
	}
	
	@Override
	public String buildCommand () {
		StringBuffer buf = new StringBuffer ();

		// The lines are: command, session id, maxCount<TAB>timeout.
		buf.append ("getsendresult").append ('\n')
		.append (String.valueOf(sessionId)).append ('\n')
		.append (String.valueOf(maxCount)).append ('\t')
		.append (String.valueOf(timeout));
		
		if (results != null) {
			// one status per line, null entries are skipped
			for (Object obj : results) {
				CommandStatus cmdStat = (CommandStatus)obj;
				if (cmdStat != null) {
					// Each status must be a CommandStatus and adds one sequence<TAB>code line.
					buf.append('\n').append (String.valueOf(cmdStat.sequenceNumber)).append('\t').append (String.valueOf(cmdStat.resultCode));
				}
			}
		}
		
		return buf.toString();
	}

	@Override
	protected BaseResponse createResponse() {
		return new TransferListResponse();
	}
}
