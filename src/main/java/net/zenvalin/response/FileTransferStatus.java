/*
 * Tracks the progress of one file transfer: done and total file counts, done and total byte
 * counts, the current file name, a status code, a cancel flag and waitDevId. Although it extends
 * BaseResponse, its toJson writes none of the RESULT, RESCODE or JOBID keys.
 * TransferStatusListResponse embeds these objects as LIST elements.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class FileTransferStatus
    extends BaseResponse
{

    protected int waitDevId = 0;
    protected short status = 0;
    protected int doneFiles = 0;
    protected int totalFiles = 0;
    protected long doneBytes = 0;
    protected long totalBytes = 0;
    protected boolean cancel = false;
    protected String fileName = "";

    @Override
    public String toJson() {
        StringBuilder b = new StringBuilder();
        b.append("{");
        // status is a short, which StringBuilder appends as a plain number.
        b.append("\"WAITDEVID\":").append(waitDevId).append(", ");
        b.append("\"STATUS\":").append(status).append(", ");
        b.append("\"DONEFILES\":").append(String.valueOf(doneFiles)).append(", ");
        b.append("\"TOTALFILES\":").append(String.valueOf(totalFiles)).append(", ");
        // Byte counts are longs and go out as quoted strings, so doneBytes 1048576 becomes
        // "DONEBYTES":"1048576", whereas the file counts stay bare numbers.
        b.append("\"DONEBYTES\":\"").append(String.valueOf(doneBytes)).append("\", ");
        b.append("\"TOTALBYTES\":\"").append(String.valueOf(totalBytes)).append("\", ");
        b.append("\"FILE\":\"").append(TextUtil.escapeJsonString(fileName)).append("\", ");
        // The file name is escaped, and cancel becomes "y" or "n". CANCEL is the last key and has
        // no trailing separator.
        b.append("\"CANCEL\":\"").append(cancel ? "y" : "n").append("\"");
        b.append("}");
        return b.toString();
    }

    public void setDoneBytes(long doneBytes) {
        this.doneBytes = doneBytes;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setWaitDevId(int waitDevId) {
        this.waitDevId = waitDevId;
    }

    public void setFileName(String value) {
        // A null argument is ignored and keeps the previous name, so this setter never stores
        // null; the other setters here store their value as given.
        if (value != null) this.fileName = value;
    }

    public void setDoneFiles(int doneFiles) {
        this.doneFiles = doneFiles;
    }

    public int getWaitDevId() {
        return waitDevId;
    }

    public short getStatus() {
        return status;
    }

    public int getDoneFiles() {
        return doneFiles;
    }

    public void setTotalFiles(int totalFiles) {
        this.totalFiles = totalFiles;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public long getDoneBytes() {
        return doneBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getFileName() {
        return fileName;
    }

}
