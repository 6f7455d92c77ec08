package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import app.archive.TextUtil;

import java.io.File;

public class FileRequestInfo {
    public String token = "";
    public String ptpServer = "";
    public String filePath = "";
    public String fileId = "";
    public String fileName = "";
    public boolean isVideo = false;
    public MediaQuality quality = MediaQuality.MEDIUM;
    public String options = "";
    public String marker = "";
    public boolean liveEncoding = false;

    /**
     * Always returns MRET_SUCCESS; a null URI leaves every field as it was, while any other input
     * overwrites all of them.
     */
    public ResultCode parse(String szUri) {
        int index;
        int posMarker;
        if (szUri == null) {
            return ResultCode.MRET_SUCCESS;
        }
        String szMedia = szUri.startsWith("http://") ? szUri.substring(7) : szUri;
        FileRequestInfo ptpInfo = new FileRequestInfo();
        String[] sChunks = szMedia.split("/", 3);
        this.ptpServer = sChunks.length > 1 ? sChunks[1] : "";
        this.token = "";
        this.filePath = sChunks.length > 2 ? sChunks[2] : "";
        this.fileId = "";
        this.fileName = "";
        String sMediaType = "";
        String sQuality = "medium";
        this.options = "";
        this.marker = "";
        String sLiveencoding = "";
        // Without the "ptp:" prefix only filePath is kept; the other fields stay at their
        // defaults.
        if (!this.ptpServer.toLowerCase().startsWith("ptp:")) {
            this.ptpServer = "";
        } else {
            // A "ptp:" segment carries up to nine fields separated by ":;"
            String[] protocolHost = this.ptpServer.split(":", 2);
            // Splitting at the first ":" drops the scheme. The fields, in order, are token,
            // server, marker, file id, file name, media type, quality, options and live-encoding
            // flag; a missing field defaults to "" or to "medium".
            String[] servers = protocolHost.length > 1 ? protocolHost[1].split(":;", 9) : new String[0];
            this.token = servers.length > 0 ? servers[0] : "";
            this.ptpServer = servers.length > 1 ? servers[1] : "";
            this.marker = servers.length > 2 ? servers[2] : "";
            this.fileId = servers.length > 3 ? servers[3] : "";
            this.fileName = servers.length > 4 ? servers[4] : "";
            sMediaType = servers.length > 5 ? servers[5] : "";
            sQuality = servers.length > 6 ? servers[6] : "medium";
            this.options = servers.length > 7 ? servers[7] : "";
            sLiveencoding = servers.length > 8 ? servers[8] : "";
            this.filePath.isEmpty();
            if (!this.fileName.isEmpty()) {
                this.filePath = TextUtil.parentPath(this.filePath);
                // A marker after the last ":;" of the parent cuts the path two characters before
                // the marker: parent "dir:;M" with marker "M" gives "dir".
                if (this.marker != null && !this.marker.isEmpty() && (index = this.filePath.lastIndexOf(":;")) >= 0 && (posMarker = this.filePath.indexOf(this.marker, index)) >= 0) {
                    this.filePath = this.filePath.substring(0, posMarker - 2);
                }
                if (!this.filePath.endsWith(File.separator)) {
                    this.filePath += File.separator;
                }
                this.filePath += this.fileName;
            } else if (!this.filePath.isEmpty()) {
                String sBase = TextUtil.baseName(this.filePath);
                this.filePath = TextUtil.parentPath(this.filePath);
                String[] parts = this.filePath.split(":;", 2);
                if (parts.length > 1 && parts[1].equals(this.marker) && (posMarker = sBase.indexOf(this.marker)) >= 0 && this.marker.length() + posMarker < sBase.length()) {
                    this.filePath = parts[0];
                    this.fileName = sBase.substring(this.marker.length() + posMarker);
                    if (!this.filePath.endsWith(File.separator)) {
                        this.filePath += File.separator;
                    }
                    this.filePath += this.fileName;
                }
            }
        }
        // Runs for non-ptp URIs too, giving medium quality and false flags.
        this.quality = ProxyUrlManager.parseQuality(sQuality);
        this.liveEncoding = sLiveencoding.compareToIgnoreCase("liveencoding") == 0;
        this.isVideo = "video".equalsIgnoreCase(sMediaType);
        return ResultCode.MRET_SUCCESS;
    }

    /**
     * fileName is not passed on, because parse has already appended it to filePath.
     */
    public String buildUrl(boolean useHttps) {
        return ProxyUrlManager.buildPtpUrl(this.token, this.ptpServer, this.filePath, this.fileId, this.isVideo, this.quality, this.options, this.marker, this.liveEncoding, useHttps);
    }

    public void reset() {
        this.token = "";
        this.ptpServer = "";
        this.filePath = "";
        this.fileId = "";
        this.fileName = "";
        this.isVideo = false;
        this.quality = MediaQuality.MEDIUM;
        this.options = "";
        this.marker = "";
        this.liveEncoding = false;
    }
}
