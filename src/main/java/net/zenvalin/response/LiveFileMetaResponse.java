/*
 * Extends the file metadata response with a live flag and four integer bitrates: videoBitrate,
 * audioBitrate, encTotalBitrate and orgTotalBitrate. toJson writes the whole object itself. It
 * takes result, name, ctime, mtime, compress and size from the inherited fields, then appends the
 * five values declared here.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class LiveFileMetaResponse
    extends FileMetaResponse
{

    protected boolean live = false;
    protected int videoBitrate = 0;
    protected int audioBitrate = 0;
    protected int encTotalBitrate = 0;
    protected int orgTotalBitrate = 0;

    @Override
    public String toJson() {
        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("\"RESULT\":\"").append(TextUtil.escapeJsonString(result)).append("\", ");
        b.append("\"RESCODE\":").append(String.valueOf(resCode)).append(", ");
        b.append("\"JOBID\":").append(String.valueOf(jobId)).append(", ");
        b.append("\"NAME\":\"").append(TextUtil.escapeJsonString(name)).append("\", ");
        // A null ctime or mtime is written as an empty quoted string.
        b.append("\"CTIME\":\"").append(ctime == null ? "" : ctime).append("\", ");
        b.append("\"MTIME\":\"").append(mtime == null ? "" : mtime).append("\", ");
        b.append("\"COMPRESS\":\"").append(compress ? "y" : "n").append("\", ");
        // size is quoted and live becomes "y" or "n". Every bitrate is a bare integer, so
        // videoBitrate 800 yields "ENCVIDEOBITRATE":800. ORGTOTALBITRATE closes the object without
        // a trailing separator.
        b.append("\"SIZE\":\"").append(String.valueOf(size)).append("\", ");
        b.append("\"LIVEENCODE\":\"").append(live ? "y" : "n").append("\", ");
        b.append("\"ENCVIDEOBITRATE\":").append(String.valueOf(videoBitrate)).append(", ");
        b.append("\"ENCAUDIOBITRATE\":").append(String.valueOf(audioBitrate)).append(", ");
        b.append("\"ENCTOTALBITRATE\":").append(String.valueOf(encTotalBitrate)).append(", ");
        b.append("\"ORGTOTALBITRATE\":").append(String.valueOf(orgTotalBitrate));
        b.append("}");
        return b.toString();
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public void setEncTotalBitrate(int encTotalBitrate) {
        this.encTotalBitrate = encTotalBitrate;
    }

    public void setOrgTotalBitrate(int orgTotalBitrate) {
        this.orgTotalBitrate = orgTotalBitrate;
    }

    public boolean isLive() {
        return live;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getEncTotalBitrate() {
        return encTotalBitrate;
    }

    public int getOrgTotalBitrate() {
        return orgTotalBitrate;
    }

}
