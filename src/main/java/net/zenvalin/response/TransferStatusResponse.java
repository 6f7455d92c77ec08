/*
 * Tracks one transfer by name, with offset, size and done byte counts and finish and next flags.
 * toJson writes these after the inherited result fields and the inherited intValue and strValue.
 * reset returns the transfer fields to their initial values.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class TransferStatusResponse extends BaseResponse {
	protected String name = "";
	protected long offset = 0L;
	protected long size = 0L;
	protected long done = 0L;
	protected boolean finish = false;
	protected boolean next = false;

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		// The byte counts are quoted strings and the flags are "y"/"n". An offset of 0, size of
		// 4096 and done of 1024 give "OFFSET":"0", "SIZE":"4096" and "DONE":"1024".
		json.append("{\"RESULT\":\"").append(TextUtil.escapeJsonString(this.result)).append("\"").append(", \"RESCODE\":").append(String.valueOf(this.resCode)).append(", \"JOBID\":").append(String.valueOf(this.jobId)).append(", \"INTV\":").append(String.valueOf(this.intValue)).append(", \"STRV\":\"").append(TextUtil.escapeJsonString(this.strValue)).append("\"").append(", \"NAME\":\"").append(TextUtil.escapeJsonString(this.name)).append("\"").append(", \"OFFSET\":\"").append(String.valueOf(this.offset)).append("\"").append(", \"SIZE\":\"").append(String.valueOf(this.size)).append("\"").append(", \"DONE\":\"").append(String.valueOf(this.done)).append("\"").append(", \"FINISH\":\"").append(this.finish ? "y" : "n").append("\"").append(", \"NEXT\":\"").append(this.next ? "y" : "n").append("\"}");
		return json.toString();
	}

	public void setOffset(long value) {
		this.offset = value;
	}

	public void setFinish(boolean value) {
		this.finish = value;
	}

	public void setSize(long value) {
		this.size = value;
	}

	public void setNext(boolean value) {
		this.next = value;
	}

	public void setDone(long value) {
		this.done = value;
	}

	public void setName(String value) {
		this.name = TextUtil.nonNullOrDefault(value, "", false);
	}

	public String getName() {
		return this.name;
	}

	public long getOffset() {
		return this.offset;
	}

	public long getSize() {
		return this.size;
	}

	public long getDone() {
		return this.done;
	}

	public boolean isFinish() {
		return this.finish;
	}

	public boolean isNext() {
		return this.next;
	}

	public void reset() {
		// Only this class's own fields are cleared. The inherited result, code, job id, intValue
		// and strValue keep their values.
		this.name = "";
		this.offset = 0L;
		this.size = 0L;
		this.done = 0L;
		this.finish = false;
		this.next = false;
	}
}
