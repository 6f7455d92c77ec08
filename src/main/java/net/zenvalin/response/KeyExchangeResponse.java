/*
 * Holds a local and a peer encryption key plus optional last-password details, and toJson writes
 * them after the inherited result fields. The accessor overrides read and write the inherited
 * result, code and job id directly.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class KeyExchangeResponse extends BaseResponse {
	protected String encKey;
	protected String peerEncKey;
	protected String lastPw;
	protected String lastPwVer;
	protected int lastPwDispVer;

	public KeyExchangeResponse() {
		this.encKey = "";
		this.peerEncKey = "";
		this.lastPw = "";
		this.lastPwVer = "";
		// Minus one means there is no display version. toJson leaves out LASTPWDISPVER while the
		// value stays below zero.
		this.lastPwDispVer = -1;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"RESULT\":\"").append(TextUtil.escapeJsonString(this.result)).append("\"");
		json.append(", \"RESCODE\":").append(String.valueOf(this.resCode));
		json.append(", \"JOBID\":").append(String.valueOf(this.jobId));
		json.append(", \"ENCKEY\":\"").append(TextUtil.escapeJsonString(this.encKey)).append("\"");
		json.append(", \"PEERENCKEY\":\"").append(TextUtil.escapeJsonString(this.peerEncKey)).append("\"");
		// LASTPW and LASTPWVER are written only when they are non-null and non-empty. With the
		// constructor defaults the output therefore holds only RESULT, RESCODE, JOBID, ENCKEY and
		// PEERENCKEY.
		if (this.lastPw != null && !this.lastPw.isEmpty()) {
			json.append(", \"LASTPW\":\"").append(TextUtil.escapeJsonString(this.lastPw)).append("\"");
		}

		if (this.lastPwVer != null && !this.lastPwVer.isEmpty()) {
			json.append(", \"LASTPWVER\":\"").append(TextUtil.escapeJsonString(this.lastPwVer)).append("\"");
		}

		if (this.lastPwDispVer >= 0) {
			json.append(", \"LASTPWDISPVER\":").append(String.valueOf(this.lastPwDispVer));
		}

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
		// setResult passes false as the last argument of nonNullOrDefault, with an empty default.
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

	public String getEncKey() {
		return this.encKey;
	}

	public String getPeerEncKey() {
		return this.peerEncKey;
	}

	public String getLastPw() {
		return this.lastPw;
	}

	public String getLastPwVer() {
		return this.lastPwVer;
	}

	public int getLastPwDispVer() {
		return this.lastPwDispVer;
	}
}
