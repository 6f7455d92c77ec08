/*
 * Aggregates FileTransferStatus entries under the shared result fields and adds a timeout flag, a
 * cancel flag and maxDoneBytes. toJson nests each entry's own object in LIST. Those entries omit
 * RESULT, RESCODE and JOBID, so in the combined output these keys appear only on this outer
 * object.
 */
package net.zenvalin.response;

import app.archive.TextUtil;
import java.util.ArrayList;
import java.util.List;

public abstract class TransferStatusListResponse 
	extends BaseResponse
{

	/**
	 * This is a raw list, and toJson casts each element to FileTransferStatus, so any other type
	 * placed here throws ClassCastException. addTransfer drops null, but getTransfers hands out
	 * the list itself.
	 */
	protected ArrayList transfers = new ArrayList();
	protected boolean timeout = false;
	protected long maxDoneBytes = 0;
	protected boolean cancel = false;

	@Override
	public String toJson()
	{
		StringBuilder b = new StringBuilder();
		b.append("{");
		b.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
		b.append("\"RESCODE\":").append(String.valueOf(resCode)).append(", ");
		b.append("\"JOBID\":").append(String.valueOf(jobId)).append(", ");
		// Both flags use the quoted "y"/"n" form, so timeout true gives "TIMEOUT":"y".
		b.append("\"TIMEOUT\":\"").append(timeout ? "y" : "n").append("\", ");
		// maxDoneBytes is written as a bare number, while each element's DONEBYTES is a
		// quoted long.
		b.append("\"MAXDONEBYTES\":").append(String.valueOf(maxDoneBytes)).append(", ");
		b.append("\"CANCEL\":\"").append(cancel ? "y" : "n").append("\", ");
		b.append("\"LIST\":[");
		for(int i = 0; i < transfers.size(); i++) {
			if (i > 0) b.append(", ");
			FileTransferStatus ts = (FileTransferStatus)transfers.get(i);
			b.append(ts.toJson());
		}
		b.append("]");
		b.append("}");
		return b.toString();
	}

	@Override
	public String getResult() {return result;}

	@Override
	public int getResCode() {return resCode;}

	@Override
	public int getJobId() {return jobId;}

	@Override
	public void setResCode(int resCode) {super.setResCode(resCode);}

	@Override
	public void setResult(String result) {super.setResult(result);}

	@Override
	public void setJobId(int jobId) {super.setJobId(jobId);}
	
	public void setTimeout(boolean b) {timeout = b;}

	public void setMaxDoneBytes(long v) {maxDoneBytes = v;}

	public long getMaxDoneBytes() {return maxDoneBytes;}

	public boolean isTimeout() {return timeout;}
	
	public boolean isCancel() {return cancel;}

	public void setCancel(boolean b) {cancel = b;}

	public List getTransfers() {return transfers;}

	public void addTransfer(FileTransferStatus status) {
		if (status == null) return;
		transfers.add(status);
	}
}
