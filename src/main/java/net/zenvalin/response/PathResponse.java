/*
 * Adds one path to the inherited result fields and writes it under PATH.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class PathResponse extends BaseResponse {
	protected String path = "";

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"RESULT\":\"").append(TextUtil.escapeJsonString(this.result)).append("\"");
		json.append(", \"RESCODE\":").append(String.valueOf(this.resCode));
		json.append(", \"JOBID\":").append(String.valueOf(this.jobId));
		// The path is escaped but not passed through toUnixSeparators, unlike the paths in the
		// file entry and directory responses.
		json.append(", \"PATH\":\"").append(TextUtil.escapeJsonString(this.path)).append("\"");
		json.append("}");
		return json.toString();
	}

	public void setPath(String value) {
		this.path = TextUtil.nonNullOrDefault(value, "", false);
	}

	public String getPath() {
		return this.path;
	}
}
