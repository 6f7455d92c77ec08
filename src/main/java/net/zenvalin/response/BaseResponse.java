/*
 * Holds the status fields shared by the response classes that extend it: result text, a result
 * code, a job id, and one extra int and string. It renders them as JSON by string concatenation,
 * and subclasses override toJson with their own key sets.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class BaseResponse
	extends NameFilter
{

	protected String result = "";
	protected int resCode = 0;
	protected int jobId = 0;
	protected int intValue = 0;
	protected String strValue = "";

	/**
	 * Keys come out in a fixed order with ", " separators; strings go through
	 * TextUtil.escapeJsonString inside quotes and numbers are bare, so intValue 5 yields "INTV":5.
	 */
	public String toJson()
	{
		StringBuilder b = new StringBuilder();
		b.append("{");
		b.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
		b.append("\"RESCODE\":").append(String.valueOf(resCode));
		b.append(", \"JOBID\":").append(String.valueOf(jobId));
		b.append(", \"INTV\":").append(String.valueOf(intValue));
		b.append(", \"STRV\":\"").append(TextUtil.escapeJsonString(strValue)).append("\"");
		b.append("}");
		return b.toString();
	}

	public String getResult() {return result;}

	public int getResCode() {return resCode;}

	public int getJobId() {return jobId;}

	public void setResCode(int resCode) {this.resCode = resCode;}

	/**
	 * The two string setters route their argument through TextUtil.nonNullOrDefault with "" as the
	 * default rather than storing it directly; the int setters store their value as given.
	 */
	public void setResult(String result) {this.result = TextUtil.nonNullOrDefault(result, "", false);}

	public void setJobId(int jobId) {this.jobId = jobId;}

	public void setIntValue(int intValue) {this.intValue = intValue;}

	public void setStrValue(String strValue) {this.strValue = TextUtil.nonNullOrDefault(strValue, "", false);}

	public int getIntValue() {return intValue;}

	public String getStrValue() {return strValue;}
}
