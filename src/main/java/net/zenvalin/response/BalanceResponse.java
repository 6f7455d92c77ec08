/*
 * Holds an account balance next to the inherited result, result code and job id, and toJson writes
 * them as one flat JSON object. The accessor overrides read and write the inherited fields
 * directly.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class BalanceResponse extends BaseResponse {
	protected long balance;
	protected long revolvBalance;

	public BalanceResponse() {
		this.balance = 0L;
		this.revolvBalance = 0L;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"RESULT\":\"").append(TextUtil.escapeJsonString(this.result)).append("\"");
		json.append(", \"RESCODE\":").append(String.valueOf(this.resCode));
		json.append(", \"JOBID\":").append(String.valueOf(this.jobId));
		// Both balances are written as quoted strings, not JSON numbers. A balance of 1500
		// therefore appears as "BALANCE":"1500", while RESCODE and JOBID stay unquoted.
		json.append(", \"BALANCE\":\"").append(String.valueOf(this.balance)).append("\"");
		json.append(", \"REVOLVBALANCE\":\"").append(String.valueOf(this.revolvBalance)).append("\"");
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

	public long getBalance() {
		return this.balance;
	}
}
