/*
 * Sends getsendresult requests through a bound file server service and gathers the transfer lists
 * from the replies into one TransferListResponse. onService keeps requesting until a reply is
 * empty, more than maxCount transfers have arrived, the task is cancelled, or the time budget runs
 * out. The response goes to handleResponse on every path.
 */
package net.zenvalin.android.clnt.command;

import android.content.Context;

import app.archive.ResultCode;
import app.net.util.NetUtil;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.response.TransferListResponse;

import java.util.List;

public class SendResultTask extends BinderTask {
	private int sessionId = 0;
	private int maxCount = 0;
	private int timeout = 0;
	private List results = null;
	
	public SendResultTask(Context ctx, int sess, int max, int time, List resultList) {
		super (ctx);
		sessionId = sess;
		maxCount = max;
		timeout = time;
		results = resultList;
	}
	
	public String buildRequest () {
		StringBuffer buf = new StringBuffer ();

		buf.append ("getsendresult").append ('\n')
		.append (String.valueOf(sessionId)).append ('\n')
		.append (String.valueOf(maxCount)).append ('\t')
		.append (String.valueOf(timeout));
		
		if (results != null) {
			// one status per line, null entries are skipped
			for (Object obj : results) {
				CommandStatus cmdStat = (CommandStatus)obj;
				if (cmdStat != null) {
					buf.append('\n').append (String.valueOf(cmdStat.sequenceNumber)).append('\t').append (String.valueOf(cmdStat.resultCode));
				}
			}
		}
		
		return buf.toString();
	}

	@Override
	protected void onService(IPTPFileSvrService fileSvc) {
		TransferListResponse res = new TransferListResponse ();
		try {
			if (fileSvc != null) {
				long startTime = NetUtil.currentMillis();
				int totalCount = 0;
				// Holds the original budget; a value of 0 or below means no time limit.
				int remaining = timeout;
				int diff;
				do {
					// The same response object parses every reply.
					if (!res.accepts (fileSvc.getLocalPath (buildRequest ()))) {
						res.setResult("Invalid Result Msg");
						res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
					}
					if (res.getTransfers ().isEmpty ())
						break;
					totalCount += res.getTransfers().size();
					// With maxCount 0, the first non-empty batch already stops the loop.
					if (totalCount > maxCount || isCancelled2 ())
						break;
					diff = (int)NetUtil.unsignedDiff(startTime, NetUtil.currentMillis());
					// Later requests carry a 2000 ms wait, cut to the time left. For example, a
					// 5000 ms budget after 4000 ms sends 1000.
					timeout = 2000;
					if (remaining > 0 && remaining - diff < timeout)
						timeout = remaining - diff;
				} while (remaining <= 0 || remaining >= diff);
				// This return still runs finally, so handleResponse is called exactly once.
				return;
			}
			res.setResult("fail to bind to file server");
			res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
		}
		catch (Exception e) {
			res.setResult("Fail");
			res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			return;
		}
		finally {
			handleResponse(res);
		}
	}

}
