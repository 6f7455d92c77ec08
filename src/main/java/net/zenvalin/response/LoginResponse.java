/*
 * Carries the outcome of a login: an account id and password, mobile network flags, an encryption
 * key, a broker address and port, a share flag and two password version counters. toJson writes
 * every field in a fixed order after the inherited result fields, with flags as "y"/"n" and the
 * version counters as quoted strings. Several setters ignore unusable input and keep the previous
 * value instead of storing it.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class LoginResponse extends BaseResponse {
	protected String id;
	protected String password;
	protected boolean useMobileNet;
	protected boolean remoteUseMobileNet;
	protected String encKey;
	protected String brokerAddr;
	protected int brokerPort;
	protected boolean fileSvrForShareEnabled;
	protected long pwVersion;
	protected long pwDispVersion;


	public LoginResponse() {
		this.id = "";
		this.password = "";
		this.useMobileNet = false;
		this.remoteUseMobileNet = false;
		this.encKey = "";
		this.brokerAddr = "";
		this.brokerPort = 0;
		// The share flag is the only boolean that starts true, so it reads "y" unless
		// setFileSvrForShareEnabled(false) is called.
		this.fileSvrForShareEnabled = true;
		this.pwVersion = 0;
		this.pwDispVersion = 0;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"RESULT\":\"").append(TextUtil.escapeJsonString(this.result)).append("\"");
		json.append(", \"RESCODE\":").append(String.valueOf(this.resCode));
		json.append(", \"JOBID\":").append(String.valueOf(this.jobId));
		json.append(", \"ID\":\"").append(TextUtil.escapeJsonString(this.id)).append("\"");
		// The password is written into the JSON under PW and escaped like the other strings.
		json.append(", \"PW\":\"").append(TextUtil.escapeJsonString(this.password)).append("\"");
		json.append(", \"USEMOBILENET\":\"").append(this.useMobileNet ? "y" : "n").append("\"");
		json.append(", \"REMOTEUSEMOBILENET\":\"").append(this.remoteUseMobileNet ? "y" : "n").append("\"");
		json.append(", \"ENCKEY\":\"").append(TextUtil.escapeJsonString(this.encKey)).append("\"");
		json.append(", \"BROKERADDR\":\"").append(TextUtil.escapeJsonString(this.brokerAddr)).append("\"");
		json.append(", \"BROKERPORT\":").append(String.valueOf(this.brokerPort));
		json.append(", \"FILESVRFORSHAREENABLED\":\"").append(this.fileSvrForShareEnabled ? "y" : "n").append("\"");
		// PWDISPVERSION comes before PWVERSION, and both are quoted. A pwVersion of 3 and a
		// pwDispVersion of 7 give "PWDISPVERSION":"7", "PWVERSION":"3".
		json.append(", \"PWDISPVERSION\":\"").append(String.valueOf(this.pwDispVersion)).append("\"");
		json.append(", \"PWVERSION\":\"").append(String.valueOf(this.pwVersion)).append("\"");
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

	public void setPwVersion(long value) {
		this.pwVersion = value;
	}

	public void setUseMobileNet(boolean value) {
		this.useMobileNet = value;
	}

	@Override
	public void setJobId(int value) {
		this.jobId = value;
	}

	public void setPwDispVersion(long value) {
		this.pwDispVersion = value;
	}

	@Override
	public void setResult(String value) {
		this.result = TextUtil.nonNullOrDefault(value, "", false);
	}

	public void setRemoteUseMobileNet(boolean value) {
		this.remoteUseMobileNet = value;
	}

	@Override
	public int getResCode() {
		return this.resCode;
	}

	public void setBrokerPort(int value) {
		// Zero and negative ports are ignored, so the port keeps its previous value, which is 0 by
		// default. For example, setBrokerPort(-1) after setBrokerPort(443) leaves 443.
		if (value > 0) {
			this.brokerPort = value;
		}

	}

	public void setId(String value) {
		this.id = TextUtil.nonNullOrDefault(value, "", false);
	}

	public void setFileSvrForShareEnabled(boolean value) {
		this.fileSvrForShareEnabled = value;
	}

	@Override
	public int getJobId() {
		return this.jobId;
	}

	public void setPassword(String value) {
		this.password = TextUtil.nonNullOrDefault(value, "", false);
	}

	public String getId() {
		return this.id;
	}

	public void setBrokerAddr(String value) {
		// Null and empty addresses are both ignored, and the previous address is kept.
		if (value != null && !value.isEmpty()) {
			this.brokerAddr = value;
		}

	}

	public String getPassword() {
		return this.password;
	}

	public void setEncKey(String value) {
		// Unlike setBrokerAddr, this setter accepts an empty key and ignores only null.
		if (value != null) {
			this.encKey = value;
		}

	}

	public boolean isUseMobileNet() {
		return this.useMobileNet;
	}

	public boolean isRemoteUseMobileNet() {
		return this.remoteUseMobileNet;
	}

	public String getBrokerAddr() {
		return this.brokerAddr;
	}

	public int getBrokerPort() {
		return this.brokerPort;
	}

	public String getEncKey() {
		return this.encKey;
	}

	public boolean isFileSvrForShareEnabled() {
		return this.fileSvrForShareEnabled;
	}

	public long getPwVersion() {
		return this.pwVersion;
	}

	public long getPwDispVersion() {
		return this.pwDispVersion;
	}
}
