/*
 * Describes a pending wait entry: waitId, firstFileName, expireDateTime, fileCount and totalSize,
 * written together with the shared result fields. The two string setters route null through
 * TextUtil.nonNullOrDefault with "", and the numeric setters store their values as given.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class WaitInfoResponse
    extends BaseResponse
{

    protected int waitId = 0;
    protected String firstFileName = "";
    protected String expireDateTime = "";
    protected int fileCount = 0;
    protected long totalSize = 0;

    @Override
    public String toJson() {
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
        b.append("\"RESCODE\":").append(String.valueOf(resCode)).append(", ");
        b.append("\"JOBID\":").append(String.valueOf(jobId)).append(", ");
        b.append("\"WAITID\":").append(String.valueOf(waitId)).append(", ");
        b.append("\"FIRSTFILENM\":\"").append(TextUtil.escapeJsonString(firstFileName)).append("\", ");
        // expireDateTime is handled as plain text and escaped like any other string; nothing here
        // parses or checks it as a date.
        b.append("\"EXPIREDATETIME\":\"").append(TextUtil.escapeJsonString(expireDateTime)).append("\", ");
        // totalSize is a long and is quoted, so 5000 becomes "TOTALSZ":"5000". waitId and
        // fileCount are bare numbers, and FILECNT is last, with no trailing separator.
        b.append("\"TOTALSZ\":\"").append(String.valueOf(totalSize)).append("\", ");
        b.append("\"FILECNT\":").append(String.valueOf(fileCount));
        b.append("}");
        return b.toString();
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setWaitId(int waitId) {
        this.waitId = waitId;
    }

    public void setFirstFileName(String value) {
        firstFileName = TextUtil.nonNullOrDefault(value, "", false);
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public void setExpireDateTime(String value) {
        expireDateTime = TextUtil.nonNullOrDefault(value, "", false);
    }

    public String getFirstFileName() {
        return firstFileName;
    }

    public String getExpireDateTime() {
        return expireDateTime;
    }

    public int getWaitId() {
        return waitId;
    }

    public int getFileCount() {
        return fileCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

}
