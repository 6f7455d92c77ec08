/*
 * Holds a relay IP address and port next to the inherited result fields and writes them as JSON.
 * The accessor overrides read and write the inherited fields directly.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class RelayAddressResponse extends BaseResponse {
	protected String ipAddr = "";
	protected int port = 0;

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"RESULT\":\"").append(TextUtil.escapeJsonString(this.result)).append("\"");
		json.append(", \"RESCODE\":").append(String.valueOf(this.resCode));
		json.append(", \"JOBID\":").append(String.valueOf(this.jobId));
		json.append(", \"IPADDR\":\"").append(TextUtil.escapeJsonString(this.ipAddr)).append("\"");
		// The port is a bare JSON number while the address is a quoted, escaped string. The
		// defaults therefore give "IPADDR":"" and "PORT":0.
		json.append(", \"PORT\":").append(String.valueOf(this.port));
		json.append("}");
		return json.toString();
	}

	@Override
	public String getResult() {
		return this.result;
	}

	@Override
	public void setResCode(int value) {
		this.resCode = value;
	}

	@Override
	public void setJobId(int value) {
		this.jobId = value;
	}

	@Override
	public void setResult(String value) {
		this.result = TextUtil.nonNullOrDefault(value, "", false);
	}

	@Override
	public int getResCode() {
		return this.resCode;
	}

	@Override
	public int getJobId() {
		return this.jobId;
	}

	public String getIpAddr() {
		return this.ipAddr;
	}

	public int getPort() {
		return this.port;
	}
}
