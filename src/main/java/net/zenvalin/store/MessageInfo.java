package net.zenvalin.store;

import app.archive.ResultCode;

/**
 * One subtask (page) of a transfer task as StoreBase keeps it: loadInfo fills it from the page
 * record and saveInfo writes it back (path as the page data, firstPacked as its create time,
 * secondPacked as start time, totalBytes as end time, sentBytes as size, code as retries, label as
 * tag, text as note, status as the page code, active as its ready bit, ready as its flag). The
 * other values are working state of the callers that hold it.
 */
public class MessageInfo {
    final StoreBase store;
    private int pageCount = 0;
    private boolean ready = false;
    private boolean active = false;
    private boolean paused = false;
    private boolean completed = false;
    private String path = "";
    private String name = "";
    private String label = "";
    private String text = "";
    private String tempPath = "";
    private String fileName = "";
    private String description = "";
    private String errorText = "";
    private String relativePath = "";
    private String targetPath = "";
    private String sourcePath = "";
    private String startTime = "";
    private String resumeKey = "";
    private String key = "";
    private String value = "";
    private long firstPacked = 0L;
    private long secondPacked = 0L;
    private long totalBytes = 0L;
    private long sentBytes = 0L;
    private long fileSize = 0L;
    private long size = 0L;
    private long timestamp = 0L;
    private long offset = 0L;
    private long total = 0L;
    private long endTime = 0L;
    private long queuedTime = 0L;
    private int code = 0;
    private int fileId = 0;
    private int fileIndex = 0;
    private int priority = 0;
    private int retryCount = 0;
    ResultCode status = ResultCode.MRET_ERR;
    private ResultCode lastResult = ResultCode.MRET_ERR;

    public MessageInfo() {
        this(null);
    }

    public MessageInfo(StoreBase store) {
        this.store = store;
    }

    /** Page (subtask) id within its task; 0 until one is allocated. */
    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /** The subtask's stored flag. */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** The subtask is active (stored as the page's ready bit). */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /** Source path (stored as the page data). */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = (null == path) ? "" : path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = (null == name) ? "" : name;
    }

    /** Free label, e.g. a finish date. */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = (null == label) ? "" : label;
    }

    /** Free note. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = (null == text) ? "" : text;
    }

    /** The name (the path below the sent folder), under the name SendNearFileWork uses. */
    public String getDstPath() {
        return name;
    }

    public void setDstPath(String dstPath) {
        setName(dstPath);
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = (null == tempPath) ? "" : tempPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = (null == fileName) ? "" : fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setErrorText(String errorText) {
        this.errorText = (null == errorText) ? "" : errorText;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = (null == relativePath) ? "" : relativePath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = (null == targetPath) ? "" : targetPath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = (null == sourcePath) ? "" : sourcePath;
    }

    /** Start date text (TextUtil.formatCalendar). */
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = (null == startTime) ? "" : startTime;
    }

    public String getResumeKey() {
        return resumeKey;
    }

    public void setResumeKey(String resumeKey) {
        this.resumeKey = (null == resumeKey) ? "" : resumeKey;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** First packed value: the total size of the subtask. */
    public long getFirstPacked() {
        return firstPacked;
    }

    public void setFirstPacked(long firstPacked) {
        this.firstPacked = firstPacked;
    }

    /** Second packed value: bytes done. */
    public long getSecondPacked() {
        return secondPacked;
    }

    public void setSecondPacked(long secondPacked) {
        this.secondPacked = secondPacked;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public void setSentBytes(long sentBytes) {
        this.sentBytes = sentBytes;
    }

    /** The bytes done: the size part of secondPacked. */
    public long getSentSize() {
        return getSecondLow();
    }

    public void setSentSize(long sentSize) {
        this.secondPacked = (secondPacked & ~0xFFFFFFFFFFFFL) | (sentSize & 0xFFFFFFFFFFFFL);
    }

    /** The count done: the count part of secondPacked. */
    public long getSentTime() {
        return getSecondHigh();
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setQueuedTime(long queuedTime) {
        this.queuedTime = queuedTime;
    }

    /** Job id on the peer (stored as the page's retries). */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /** The page id, under the name SendNearFileWork uses. */
    public int getId() {
        return pageCount;
    }

    public void setId(int id) {
        this.pageCount = id;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    /** The page id under the name the send-file callers use: the index allocateLongIndex gave it. */
    public int getSubTaskId() {
        return pageCount;
    }

    public void setSubTaskId(int subTaskId) {
        this.pageCount = subTaskId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /** Result of the subtask. */
    public ResultCode getStatus() {
        return status;
    }

    public void setStatus(ResultCode status) {
        this.status = status;
    }

    /** The same page code as getStatus, under the name SendNearFileWork uses. */
    public ResultCode getResult() {
        return status;
    }

    public void setResult(ResultCode result) {
        this.status = result;
    }

    public ResultCode getLastResult() {
        return lastResult;
    }

    public void setLastResult(ResultCode lastResult) {
        this.lastResult = lastResult;
    }

    /**
     * A send-file entry keeps its stage in code (the page's retries), as WaitSendInfo keeps the
     * job's in its timestamp; only other jobs use code for the peer's job id.
     */
    public MsgType getMsgType() {
        return MsgType.fromCode(code);
    }

    public void setMsgType(MsgType msgType) {
        this.code = msgType.getValue();
    }

    /** Bytes and count done, packed into secondPacked. */
    public void setProgress(long sentSize, long sentCount) {
        this.secondPacked = (sentCount << 48) | (sentSize & 0xFFFFFFFFFFFFL);
    }

    /** Total bytes and count, packed into firstPacked. */
    public void setTotal(long total, long totalCount) {
        this.firstPacked = (totalCount << 48) | (total & 0xFFFFFFFFFFFFL);
    }

    /** Marks the bytes already moved, e.g. 0 for a fresh start. */
    public void setTransferred(long bytes) {
        this.sentBytes = bytes;
    }

    /** The total size: the size part of firstPacked. */
    public long getTotalSize() {
        return getFirstLow();
    }

    /**
     * The count part of firstPacked (the total count). A packed value holds a count in its top 16
     * bits and a byte size in the low 48 bits, e.g. 3 files of 1000 bytes is (3L << 48) | 1000.
     */
    public int getFirstHigh() {
        return (int) ((firstPacked >>> 48) & 0xFFFF);
    }

    /** The size part of firstPacked (the total bytes). */
    public long getFirstLow() {
        return firstPacked & 0xFFFFFFFFFFFFL;
    }

    /** The count part of secondPacked (the count done). */
    public int getSecondHigh() {
        return (int) ((secondPacked >>> 48) & 0xFFFF);
    }

    /** The size part of secondPacked (the bytes done). */
    public long getSecondLow() {
        return secondPacked & 0xFFFFFFFFFFFFL;
    }

    /** Second line of the text, "" when it has none. */
    public String getSecondLine() {
        int i = text.indexOf('\n');
        if (i < 0)
            return "";
        int j = text.indexOf('\n', i + 1);
        return (j < 0) ? text.substring(i + 1) : text.substring(i + 1, j);
    }

    /** First line of the text, e.g. the device path in front of a message body. */
    public String getFirstLine() {
        int i = text.indexOf('\n');
        return (i < 0) ? text : text.substring(0, i);
    }
}
