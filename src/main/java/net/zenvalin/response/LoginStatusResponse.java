/*
 * Reports the state after a login. Besides the shared result fields it holds urgentMsgId,
 * urgentMsgUrl, postAction, lockCheckTimeSec, lockKey, dispName, picUrl, picDate, devMsgCount,
 * versionCode and protocolVersion. toJson writes them all into one flat object. Of these fields,
 * only dispName, versionCode and protocolVersion have setters in this class, next to the
 * BaseResponse setters that are overridden only to forward to the parent.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class LoginStatusResponse
    extends BaseResponse
{

    protected String urgentMsgId = "";
    protected String urgentMsgUrl = "";
    protected String postAction = "";
    /**
     * This field starts at -1 rather than 0, so an unset value shows up as "LOCKCHKTIMEINSEC":-1.
     */
    protected int lockCheckTimeSec = -1;
    protected String lockKey = "";
    protected String dispName = "";
    protected int versionCode = 0;
    protected int protocolVersion = 0;
    protected int devMsgCount = 0;
    protected String picUrl = "";
    protected String picDate = "";

    @Override
    public String toJson()
    {
        // Key order is fixed. String fields go through TextUtil.escapeJsonString inside quotes.
        // The numeric fields devMsgCount, versionCode and protocolVersion close the object as bare
        // numbers, so versionCode 12 and protocolVersion 3 give "VERSIONCODE":12, "PROTOVER":3}.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
        builder.append("\"RESCODE\":").append(String.valueOf(resCode)).append(", ");
        builder.append("\"JOBID\":").append(String.valueOf(jobId)).append(", ");
        builder.append("\"URGENTMSGID\":\"").append(TextUtil.escapeJsonString(urgentMsgId)).append("\", ");
        builder.append("\"URGENTMSGURL\":\"").append(TextUtil.escapeJsonString(urgentMsgUrl)).append("\", ");
        builder.append("\"POSTACTION\":\"").append(TextUtil.escapeJsonString(postAction)).append("\", ");
        // lockCheckTimeSec sits among the string fields but is written unquoted, so -1 appears as
        // a bare negative number.
        builder.append("\"LOCKCHKTIMEINSEC\":").append(String.valueOf(lockCheckTimeSec)).append(", ");
        builder.append("\"LOCKKEY\":\"").append(TextUtil.escapeJsonString(lockKey)).append("\", ");
        builder.append("\"DISPNAME\":\"").append(TextUtil.escapeJsonString(dispName)).append("\", ");
        builder.append("\"PICURL\":\"").append(TextUtil.escapeJsonString(picUrl)).append("\", ");
        builder.append("\"PICDATE\":\"").append(TextUtil.escapeJsonString(picDate)).append("\", ");
        builder.append("\"DEVMSGCNT\":").append(String.valueOf(devMsgCount)).append(", ");
        builder.append("\"VERSIONCODE\":").append(String.valueOf(versionCode)).append(", ");
        builder.append("\"PROTOVER\":").append(String.valueOf(protocolVersion));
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

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setDispName(String dispName) {
        // A null name goes through TextUtil.nonNullOrDefault with "" as the default, in the same
        // way as BaseResponse.setResult; the versionCode and protocolVersion setters store their
        // int directly.
        this.dispName = TextUtil.nonNullOrDefault(dispName, "", false);
    }

    @Override
    public int getJobId() {
        return super.getJobId();
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getUrgentMsgId() {
        return urgentMsgId;
    }

    public String getUrgentMsgUrl() {
        return urgentMsgUrl;
    }

    public String getPostAction() {
        return postAction;
    }

    public int getLockCheckTimeSec() {
        return lockCheckTimeSec;
    }

    public String getLockKey() {
        return lockKey;
    }

    public String getDispName() {
        return dispName;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getDevMsgCount() {
        return devMsgCount;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getPicDate() {
        return picDate;
    }

}
