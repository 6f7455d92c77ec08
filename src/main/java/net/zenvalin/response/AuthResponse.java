/*
 * Serialises an authentication result as one flat JSON object. It starts with the RESULT, RESCODE
 * and JOBID values kept by BaseResponse and follows them with the UPID, AUTHKEY and DISPNAME
 * strings declared here. The overridden accessors only forward to BaseResponse, so setResult still
 * goes through its null handling.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class AuthResponse extends BaseResponse {

    protected String upId = "";
    protected String authKey = "";
    protected String dispName = "";

    @Override
    public String toJson()
    {
        // Each string value passes through TextUtil.escapeJsonString inside literal quotes, while
        // resCode and jobId are written bare; with resCode 3 and jobId 7 the output contains
        // "RESCODE":3, "JOBID":7.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
        builder.append("\"RESCODE\":").append(String.valueOf(resCode)).append(", ");
        builder.append("\"JOBID\":").append(String.valueOf(jobId)).append(", ");
        builder.append("\"UPID\":\"").append(TextUtil.escapeJsonString(upId)).append("\", ");
        builder.append("\"AUTHKEY\":\"").append(TextUtil.escapeJsonString(authKey)).append("\", ");
        builder.append("\"DISPNAME\":\"").append(TextUtil.escapeJsonString(dispName)).append("\"");
        builder.append("}");
        return builder.toString();
    }

    @Override
    public String getResult() {
        return result;
    }

    @Override
    public void setResCode(int resCode) {
        super.setResCode(resCode);
    }

    @Override
    public void setJobId(int jobId) {
        super.setJobId(jobId);
    }

    @Override
    public void setResult(String result) {
        super.setResult(result);
    }

    @Override
    public int getResCode() {
        return super.getResCode();
    }

    @Override
    public int getJobId() {
        return super.getJobId();
    }

    public String getUpId() {
        return upId;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getDispName() {
        return dispName;
    }

}
