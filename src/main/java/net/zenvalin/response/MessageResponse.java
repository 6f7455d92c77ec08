/*
 * Carries a single message: senderId, senderDispName, msg, regTime and a numeric msgId, serialised
 * together with the shared result fields. Only getters are declared for the message fields, next
 * to overrides that forward to BaseResponse.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class MessageResponse
    extends BaseResponse
{

    protected String senderId = "";
    protected String senderDispName = "";
    protected String msg = "";
    protected String regTime = "";
    protected long msgId = 0;

    @Override
    public String toJson()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
        builder.append("\"RESCODE\":").append(String.valueOf(resCode)).append(", ");
        builder.append("\"JOBID\":").append(String.valueOf(jobId)).append(", ");
        builder.append("\"SENDERID\":\"").append(TextUtil.escapeJsonString(senderId)).append("\", ");
        builder.append("\"SENDERDISPNM\":\"").append(TextUtil.escapeJsonString(senderDispName)).append("\", ");
        // msgId is a long but goes out quoted, so 42 becomes "MSGID":"42".
        builder.append("\"MSGID\":\"").append(String.valueOf(msgId)).append("\", ");
        // regTime passes through String.valueOf, so a null value would be written as the text null
        // inside the quotes.
        builder.append("\"REGTIME\":\"").append(String.valueOf(regTime)).append("\", ");
        // MSG is the last key, so it carries no trailing separator.
        builder.append("\"MSG\":\"").append(TextUtil.escapeJsonString(msg)).append("\"");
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

    public String getSenderId() {
        return senderId;
    }

    public String getSenderDispName() {
        return senderDispName;
    }

    public String getMsg() {
        return msg;
    }

    public String getRegTime() {
        return regTime;
    }

}
