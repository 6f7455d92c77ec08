/*
 * Describes a stored file by name, times, size and a compress flag. toJson writes these after the
 * inherited result fields as a single flat JSON object.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class FileMetaResponse extends BaseResponse {
	protected String name = "";
	/**
	 * ctime and mtime have no initial value, so toJson maps a null to an empty string until their
	 * setters run.
	 */
	protected String ctime;
	protected String mtime;
	protected boolean compress = false;
	protected long size = 0;

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		// COMPRESS is written as "y" or "n" and SIZE as a quoted string. A compressed file of 2048
		// bytes gives "COMPRESS":"y" and "SIZE":"2048".
		json.append("{\"RESULT\":\"").append(TextUtil.escapeJsonString(this.result)).append("\"").append(", \"RESCODE\":").append(String.valueOf(this.resCode)).append(", \"JOBID\":").append(String.valueOf(this.jobId)).append(", \"NAME\":\"").append(TextUtil.escapeJsonString(this.name)).append("\"").append(", \"CTIME\":\"").append(this.ctime == null ? "" : this.ctime).append("\"").append(", \"MTIME\":\"").append(this.mtime == null ? "" : this.mtime).append("\"").append(", \"COMPRESS\":\"").append(this.compress ? "y" : "n").append("\"").append(", \"SIZE\":\"").append(String.valueOf(this.size)).append("\"}");
		return json.toString();
	}

	public void setSize(long value) {
		this.size = value;
	}

	public void setCompress(boolean value) {
		this.compress = value;
	}

	public void setName(String value) {
		this.name = TextUtil.nonNullOrDefault(value, "", false);
	}

	public void setCtime(String value) {
		this.ctime = TextUtil.nonNullOrDefault(value, "", true);
	}

	public String getName() {
		return this.name;
	}

	public void setMtime(String value) {
		this.mtime = TextUtil.nonNullOrDefault(value, "", true);
	}

	public String getMtime() {
		return this.mtime;
	}

	public boolean isCompress() {
		return this.compress;
	}

	public long getSize() {
		return this.size;
	}
}
