/*
 * Describes one copy job between a source and a destination, each named by an up id and a path,
 * along with the operation, a status code and three byte counters. Callers fill it through the
 * setters. toJson writes the inherited result fields first and then the job fields in a fixed
 * order.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class CopyJobResponse extends BaseResponse {
	protected String srcUpId = "";
	protected String srcPath = "";
	protected String dstUpId = "";
	protected String dstPath = "";
	protected String operation = "";
	protected String note = "";
	protected int status = 0;
	/**
	 * The counters start at zero and change only through their setters.
	 */
	protected long total = 0L;
	protected long done = 0L;
	protected long doneByRelay = 0L;

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"RESULT\":\"").append(TextUtil.escapeJsonString(this.result)).append("\"");
		json.append(", \"RESCODE\":").append(String.valueOf(this.resCode));
		json.append(", \"JOBID\":").append(String.valueOf(this.jobId));
		json.append(", \"OPERATION\":\"").append(TextUtil.escapeJsonString(this.operation)).append("\"");
		json.append(", \"SRCUPID\":\"").append(TextUtil.escapeJsonString(this.srcUpId)).append("\"");
		json.append(", \"SRCPATH\":\"").append(TextUtil.escapeJsonString(this.srcPath)).append("\"");
		json.append(", \"DSTUPID\":\"").append(TextUtil.escapeJsonString(this.dstUpId)).append("\"");
		json.append(", \"DSTPATH\":\"").append(TextUtil.escapeJsonString(this.dstPath)).append("\"");
		// The three counters are quoted strings while STATUS is a bare number. A total of 1000 and
		// done of 250 give "TOTAL":"1000" and "DONE":"250", but the default status gives
		// "STATUS":0.
		json.append(", \"TOTAL\":\"").append(String.valueOf(this.total)).append("\"");
		json.append(", \"DONE\":\"").append(String.valueOf(this.done)).append("\"");
		json.append(", \"DONEBYRELAY\":\"").append(String.valueOf(this.doneByRelay)).append("\"");
		json.append(", \"STATUS\":").append(String.valueOf(this.status));
		json.append("}");
		return json.toString();
	}

	public void setTotal(long value) {
		this.total = value;
	}

	public void setDone(long value) {
		this.done = value;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public void setDoneByRelay(long value) {
		this.doneByRelay = value;
	}

	public void setSrcUpId(String value) {
		// Every string setter passes its value through nonNullOrDefault with an empty default and
		// the flag set to true. All six string fields use this same call.
		this.srcUpId = TextUtil.nonNullOrDefault(value, "", true);
	}

	public void setSrcPath(String value) {
		this.srcPath = TextUtil.nonNullOrDefault(value, "", true);
	}

	public int getStatus() {
		return this.status;
	}

	public void setDstUpId(String value) {
		this.dstUpId = TextUtil.nonNullOrDefault(value, "", true);
	}

	public long getTotal() {
		return this.total;
	}

	public void setDstPath(String value) {
		this.dstPath = TextUtil.nonNullOrDefault(value, "", true);
	}

	public long getDone() {
		return this.done;
	}

	public void setOperation(String value) {
		this.operation = TextUtil.nonNullOrDefault(value, "", true);
	}

	public long getDoneByRelay() {
		return this.doneByRelay;
	}

	public void setNote(String value) {
		this.note = TextUtil.nonNullOrDefault(value, "", true);
	}
}
