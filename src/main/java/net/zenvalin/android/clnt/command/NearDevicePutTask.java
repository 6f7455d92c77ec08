package net.zenvalin.android.clnt.command;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.StreamSource;
import app.archive.TextUtil;
import app.archive.TransferListener;
import app.net.util.NetUtil;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.client.common.FileInfoDatabaseManager;
import net.zenvalin.android.client.common.SafFileHandler;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.response.TransferStatusResponse;
import net.zenvalin.store.KeyValueEntry;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.ResultHolder;
import net.zenvalin.store.WaitSendInfo;

/**
 * Uploads one local file, or one entry inside a local archive, to remotePath. Progress is stored
 * in dataStore, either in a long-index entry (pending mode, set by setPendingJob) or in a
 * wait-send record keyed by a short id (set by setJobId), so the offset reached outlives this
 * task.
 */
public class NearDevicePutTask extends CommandTask implements TransferListener
{

    private String comment = "";
    private String name = "";
    private String remotePath = "";
    private File localFile = null;
    private int chunkSize = 0;
    private int chunkCount = 0;
    private long fileLength = 0;
    private boolean encrypted = false;
    private boolean compressed = true;
    private boolean waitAllowed = false;
    private int jobId = 0;
    private int pendingId = 0;
    private boolean usePending = false;
    private boolean retryEnabled = false;
    private boolean retryContinue = false;
    private int taskId = 0;
    private int retryCount = 0;
    private boolean cancelRequested = false;
    private ResultCode result = ResultCode.MRET_SUCCESS;
    private String archiveName = null;

    /**
     * Never changed in this class, so a complete send is always followed by waiting for the peer's
     * acknowledgement.
     */
    private int pollEnabled = 1;

    /**
     * Receive buffer for that acknowledgement.
     */
    private byte[] buffer = new byte[8];

    private Context context = null;
    private SafFileHandler uploader = null;


    private DownloadManager dataStore = ExternalStorage.getInstance();


    TransferChannel connection = null;

    /**
     * fileLength stays 0 when srcFile is null or not a regular file; run reads it again before
     * sending.
     */
    public NearDevicePutTask(TransferChannel channel, Context context, String name, String path, int chunkSize, int chunkCount,
            String target, File srcFile)
    {
        this.connection = channel;

        this.context = context;

        this.name = TextUtil.nonNullOrDefault(name, "", true);
        this.remotePath = TextUtil.nonNullOrDefault(path, "", true);
        this.comment = TextUtil.nonNullOrDefault(target, "", true);
        this.localFile = srcFile;
        if (srcFile != null && srcFile.isFile())
        {
            this.fileLength = srcFile.length();
        }

        this.chunkSize = chunkSize;
        this.chunkCount = chunkCount;
    }

    @Override
    public boolean isCancelled()
    {
        return true;
    }

    @Override
    protected ResultCode handleResponse(NameFilter r)
    {
        // Only the success branch replaces the response's job id with a slot. run reads that slot
        // back through getJobId, so it has to be set here.
        TransferStatusResponse resp = (TransferStatusResponse)r;
        if (null != resp && ResultCode.MRET_SUCCESS.getCode() == resp.getResCode()) {
            // The cast keeps the low 16 bits. jobId 70000 becomes 4464, and 40000 becomes -25536,
            // which counts as having no id.
            short fileId = (short)this.jobId;
            if (this.usePending) {
                if (fileId <= 0) {
                    // no id available, we cannot continue
                } else {
                    // store slot information
                    int slot = this.pendingId;
                    MessageInfo info = dataStore.newInfo();
                    if (slot <= 0) {
                        // allocate new slot if slot invalid
                        slot = dataStore.allocateLongIndex(fileId);
                    } else {
                        // reload from existing slot
                        dataStore.loadInfo(fileId, slot, info);
                    }

                    // if slot id valid, add more details
                    if (slot > 0) {
                        // if no info available, store the original name
                        if (TextUtils.isEmpty(info.getPath())) {
                            info.setPath(resp.getName());
                        }
                        // Page count holds the slot number, so later updates in run address the
                        // same entry.
                        info.setPageCount(slot);
                        info.setStatus(ResultCode.MRET_PENDING);
                        if (this.retryContinue) {
                            // keep offset
                        } else {
                            // reset offset
                            info.setSecondPacked(0);
                        }
                        info.setReady(false);
                        // First packed holds the full file length. run uses it as totalSize and
                        // copies it into second packed when the send completes.
                        info.setFirstPacked(this.fileLength);

                        // retry count
                        if (resp.getJobId() > 0) {
                            // run reads this back as retryCount on the next attempt. Together with
                            // a non-success status, that makes run cancel the old job first.
                            info.setCode((int)resp.getJobId());
                        }

                        // The entry is saved before the response is rewritten, so it exists when
                        // run loads it by the returned slot. If no slot is obtained, nothing is
                        // stored and the success code stays.
                        dataStore.saveInfo(fileId, info, false);

                        // set info for user
                        resp.setResCode(ResultCode.MRET_PENDING.getCode());
                        resp.setJobId(slot);
                    }
                }
            } else { // using wait-send record
                // store slot information
                short slot = (short)fileId;
                // In this mode the slot starts as the truncated job id. A new slot is allocated
                // only when that id is 0 or negative.
                WaitSendInfo info = dataStore.newRecord();
                if (fileId <= 0) {
                    // allocate new slot
                    slot = dataStore.allocateSlot();
                } else {
                    // reload from existing slot
                    dataStore.loadRecord(fileId, info);
                }

                // if slot id valid, add more details
                if (slot > 0) {
                    // if no info available, store the original command
                    if (TextUtils.isEmpty(info.getFileName())) {
                        // The stored command rebuilds the put from the local path, with comment as
                        // target path and name as target.
                        TransferCommand cmd = new TransferCommand();
                        cmd.setType(CommandType.PUT);
                        cmd.setPath(this.localFile.getAbsolutePath());
                        cmd.setLabel("");
                        cmd.setTargetPath(this.comment);
                        cmd.setTarget(this.name);
                        cmd.setEncrypt(this.encrypted);
                        info.setFileName(cmd.toString());
                    }
                    info.setFileId(slot);
                    info.setLastResult(ResultCode.MRET_PENDING);
                    if (this.retryContinue) {
                        // keep offset
                    } else {
                        // reset offset
                        info.setOffset(0);
                    }
                    info.setPaused(false);
                    // Sent bytes holds the full length, while file size holds what remains. Length
                    // 1000 with a server offset of 400 gives 600. If the offset is at or past the
                    // length, file size keeps its loaded value.
                    info.setSentBytes(this.fileLength);

                    // remaining size to send
                    if (this.fileLength > resp.getOffset()) {
                        info.setFileSize(this.fileLength - resp.getOffset());
                    }

                    // retry count
                    if (resp.getJobId() > 0) {
                        // run reads this back as retryCount on the next attempt.
                        info.setPriority((int)resp.getJobId());
                    }

                    dataStore.saveRecord(info);

                    // set info for user
                    resp.setResCode(ResultCode.MRET_PENDING.getCode());
                    resp.setJobId(slot);
                } else {
                    // no slot available
                    resp.setJobId(0);
                }
            }
        } else if (null != resp) {
            // Generic path errors become their destination variants, because on a put they refer
            // to the remote side.
            int code = resp.getResCode();
            // assign error type, depending on given one
            if (ResultCode.MRET_ERR_INVALID_PATH.getCode() == code) {
                resp.setResCode(ResultCode.MRET_ERR_INVALID_DSTPATH.getCode());
            } else if (ResultCode.MRET_ERR_NO_EXIST.getCode() == code) {
                resp.setResCode(ResultCode.MRET_ERR_DST_NO_EXIST.getCode());
            } else if (ResultCode.MRET_ERR_PERMISSION.getCode() == code) {
                resp.setResCode(ResultCode.MRET_ERR_PERMISSION_FOR_DST.getCode());
            } else if (ResultCode.MRET_ERR_MODIFY_OTHERS.getCode() == code) {
                resp.setResCode(ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_DST.getCode());
            }
            // other errors will be passed in same code
        }

        // continue
        return super.handleResponse(r);
    }

    /**
     * Builds a request of lines with tab-separated fields. For taskId 3, path "/a", chunks 4096
     * and 2, length 8192, and retry enabled with count 2 and continue, it gives
     * "devput\n3\t/a\n4096\t2\n8192\n<comment>\ncompress\nretry:continue:2". While cancelRequested
     * is set, only "devcanceljob\n<taskId>\t<retryCount>" is built.
     */
    @Override
    public String buildRequest()
    {
        StringBuffer buffer = new StringBuffer();
        if (this.cancelRequested) {
            buffer.append("devcanceljob");
            buffer.append("\n").append(String.valueOf(taskId)).append("\t")
                    .append(String.valueOf(retryCount));
        } else {
            buffer.append("devput");
            buffer.append("\n").append(taskId).append("\t").append(this.remotePath);
            buffer.append("\n").append(String.valueOf(this.chunkSize)).append("\t")
                    .append(String.valueOf(this.chunkCount));
            buffer.append("\n").append(String.valueOf(this.fileLength));

            buffer.append("\n").append(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(this.comment)));

            if (this.encrypted) {
                // append only if set
                buffer.append("\nenc");
            }

            // compressed starts true and is never cleared in this class, so this line is always
            // sent.
            if (this.compressed) {
                // append only if set
                buffer.append("\ncompress");
            }

            // if enabled, add remote retry command
            if (this.retryEnabled && retryCount > 0) {
                buffer.append("\nretry:");
                if (this.retryContinue) {
                    buffer.append("continue:");
                }
                buffer.append(String.valueOf(this.retryCount));
            }
        }
        return buffer.toString();
    }

    /**
     * Switches to wait-send record mode. taskId and pendingId keep whatever they held.
     */
    public void setJobId(int jobId)
    {
        this.usePending = false;
        this.jobId = jobId;
    }

    /**
     * Switches to pending mode, where progress is stored under jobId and slot in the long-index
     * store.
     */
    public void setPendingJob(int taskId, int jobId, int slot)
    {
        this.usePending = true;
        this.taskId = taskId;
        this.jobId = jobId;
        this.pendingId = slot;
    }


    @Override
    protected void releaseConnection(TransferChannel channel)
    {
        if (null != channel) {
            if (this.connection == channel) {
                this.connection.release();
                this.connection = null;
            } else {
                channel.release();
            }
        }
    }

    public void setWaitAllowed(boolean enable)
    {
        this.waitAllowed = enable;
    }

    /**
     * Continue is set only when retry is enabled. It keeps the stored offset instead of zeroing
     * it, and adds "continue:" to the retry line.
     */
    public void setRetry(boolean enabled, boolean append)
    {
        this.retryEnabled = enabled;
        this.retryContinue = enabled && append;
    }

    // returns true if the job has been canceled
    public boolean shouldContinue(int taskId, int slot, boolean isRetry)
    {
        // A cancel in the base task wins. With a positive slot, the long flag decides next, and if
        // waiting is not allowed, false is returned without reading the short flag. The short flag
        // is read only for a positive taskId, truncated to a short.
        boolean canceled = true;

        // cancelled check in super
        if (!super.isCancelled2()) {
            if (slot > 0) {
                if (dataStore.isLongFlagSet(taskId, slot)) {
                    return canceled;
                }
                if (!this.waitAllowed) {
                    return false;
                }
            }
            if (taskId <= 0 || !dataStore.isShortFlagSet((short)taskId)) {
                canceled = false;
            }
        }
        return canceled;
    }

    @Override
    public boolean onProgress(long firstPacked, long secondPacked)
    {
        // Returning false stops the transfer and leaves result set to canceled.
        boolean doContinue = true;

        // check if manually cancelled
        if (shouldContinue(this.jobId, usePending ? this.pendingId : 0, this.retryEnabled)) {
            result = ResultCode.MRET_ERR_CANCELED;
            doContinue = false;
        }

        return doContinue;
    }

    @Override
    public boolean onFileDone(String fileName, ResultCode result, long size, long lastTime)
    {
        // Without a cancel the reported result is kept, so run can report it if opening an archive
        // entry fails.
        boolean doContinue = true;

        // check if manually cancelled
        if (shouldContinue(this.jobId, usePending ? this.pendingId : 0, this.retryEnabled)) {
            this.result = ResultCode.MRET_ERR_CANCELED;
            doContinue = false;
        } else {
            this.result = result;
        }

        return doContinue;
    }

    public void setEncrypted(boolean enable)
    {
        this.encrypted = enable;
    }

    @Override
    public boolean onFileFailed(String fileName, ResultCode result, long size, long lastTime)
    {
        // Unlike onFileDone, a failure without a cancel leaves result unchanged.
        boolean doContinue = true;

        // check if manually cancelled
        if (shouldContinue(this.jobId, usePending ? this.pendingId : 0, this.retryEnabled)) {
            this.result = ResultCode.MRET_ERR_CANCELED;
            doContinue = false;
        }
        return doContinue;
    }

    // --- real Task implementation ---

    @Override
    protected TransferChannel openConnection()
    {
        // Each acquire on the cached channel has to be matched by a release through
        // releaseConnection.
        if (null == this.connection) {
            this.connection = new TransferChannel();
        } else {
            this.connection.acquire();
        }
        return this.connection;
    }


    @Override
    protected void run()
    {
        ResultHolder result = new ResultHolder();

        InputStream instr = null;
        StreamSource source = null;
        File source_file = this.localFile;
        // A result that differs from source_file means source_file names an entry inside an
        // archive. The existence check below applies only to plain files.
        File arc_entry = ArchiveUtils.resolveArchiveFile(source_file.getAbsolutePath());
        if (null == arc_entry || arc_entry.equals(source_file)) {
            if (null == source_file || !(source_file.exists() && source_file.isFile())) {
                TransferStatusResponse resp = (TransferStatusResponse)createResponse();
                // An existing path that is not a regular file is an invalid source. A missing one
                // is reported as not existing.
                resp.setResCode(null != source_file && source_file.exists() ? ResultCode.MRET_ERR_INVALID_SRCPATH
                        .getCode() : ResultCode.MRET_ERR_SRC_NO_EXIST.getCode());
                resp.setResult(source_file.getAbsolutePath());
                resp.setJobId(usePending ? pendingId : jobId);
                super.handleResponse(resp);
                return;
            }
            // From here on, arc_entry is null exactly for a plain file.
            arc_entry = null;
            // fall through to open the file
        }
        // A job with no id is started without a cancel check.
        if (jobId <= 0 || false == shouldContinue(jobId, usePending ? pendingId : 0, retryEnabled)) {
            // send buffer of at least 256 KiB
            int size = 1024 * 256;

            TransferChannel channel = openConnection();

            try {
                TransferStatusResponse resp = null;
                try {
                    if (null != channel) {
                        this.cancelRequested = false;
                        // if retry enabled, load retry count and state of the stored job
                        long nextRunTime = 0;
                        if (this.retryEnabled) {
                            // retryCount is reloaded from the stored record on each run. With
                            // retry disabled, it keeps the value from the previous run.
                            retryCount = 0;
                            if (this.usePending) {
                                // get original date-time
                                if (pendingId > 0) {
                                    MessageInfo info = dataStore.newInfo();
                                    if (ResultCode.MRET_SUCCESS == dataStore.loadInfo(jobId, pendingId, info)) {
                                        retryCount = info.getCode();
                                        if (retryCount > 0 && ResultCode.MRET_SUCCESS != info.getStatus()) {
                                            // A stored job with a retry count and a non-success
                                            // status is canceled on the server before the put is
                                            // sent again.
                                            this.cancelRequested = true;
                                        }
                                        nextRunTime = info.getTotalBytes();
                                    }
                                }
                            } else if (jobId > 0) {
                                WaitSendInfo info = dataStore.newRecord();
                                if (ResultCode.MRET_SUCCESS == dataStore.loadRecord((short)jobId, info)) {
                                    retryCount = (int)info.getPriority();
                                    if (retryCount > 0 && ResultCode.MRET_SUCCESS != info.getLastResult()) {
                                        this.cancelRequested = true;
                                    }
                                    nextRunTime = info.getTimestamp();
                                }
                            }
                        }

                        if (null == arc_entry) {
                            // Read again so the length in the request matches the file as it is
                            // now.
                            fileLength = source_file.length();
                            source = null;
                            instr = null;
                        } else {
                            // if archive name not define, get it from archive database
                            if (null == archiveName || archiveName.isEmpty()) {
                                KeyValueEntry kve = FileInfoDatabaseManager.getInstance().newEntry();
                                String ext = ArchiveUtils.getExtension(arc_entry.getName());
                                kve.setKey(arc_entry.getAbsolutePath());
                                // Only zip archives look up a name in the file info database. For
                                // other archives, archiveName keeps its current value.
                                if (ext != null && ext.equals(ArchiveType.ZIP.getExtension()) &&
                                        ResultCode.MRET_SUCCESS == FileInfoDatabaseManager.getInstance().lookup(kve.getKey(), kve)) {
                                    archiveName = kve.getValue();
                                }
                            }

                            if (null == uploader) {
                                uploader = new SafFileHandler(context, null);
                            }
                            // This task is the listener, so callbacks during opening can set
                            // this.result, which the error response below reports.
                            source = ArchiveUtils.openEntry(arc_entry, source_file.getAbsolutePath(), archiveName, uploader, this);
                            if (null == source) {
                                resp = (TransferStatusResponse)createResponse();
                                resp.setResCode(this.result.getCode());
                                if (ResultCode.MRET_ERR_INVALID_PATH.getCode() == resp.getResCode()) {
                                    resp.setResCode(ResultCode.MRET_ERR_INVALID_SRCPATH.getCode());
                                } else if (ResultCode.MRET_ERR_NO_EXIST.getCode() == resp.getResCode()) {
                                    resp.setResCode(ResultCode.MRET_ERR_SRC_NO_EXIST.getCode());
                                }
                                resp.setJobId(usePending ? pendingId : jobId);
                                super.handleResponse(resp);
                                return;
                            }
                            fileLength = source.getLength();
                            instr = source.getStream();
                        }

                        // The buffer only grows, to 262,144 bytes. A larger buffer is kept as it
                        // is.
                        if (channel.getSendBufferSize() < size) {
                            channel.setSendBufferSize(size);
                        }

                        // Order matters. The first run sends devcanceljob while the flag is set.
                        // The flag has to be cleared before the second run, or buildRequest would
                        // repeat the cancel and createResponse would return a ValueResponse, which
                        // the cast below rejects.
                        if (this.cancelRequested) {
                            // cancel old job
                            super.run();
                            this.cancelRequested = false;

                            // keep the channel for the next request
                            this.connection = channel;
                        }

                        super.run();

                        resp = (TransferStatusResponse)super.getResponse();


                        // Any other code ends here without a further response from this task.
                        if (ResultCode.MRET_SUCCESS.getCode() != resp.getResCode() &&
                                ResultCode.MRET_PENDING.getCode() != resp.getResCode()) {
                            channel.reset();
                            return;
                        }

                        long offset = resp.getOffset();

                        MessageInfo info = null;
                        WaitSendInfo wsi = null;
                        int fileId = 0;
                        int slot = 0;
                        // The job id in resp is the slot or record id that handleResponse stored for
                        // this put.
                        if (this.usePending) {
                            fileId = jobId;
                            slot = resp.getJobId();
                            info = dataStore.newInfo();
                            dataStore.loadInfo(fileId, slot, info);
                            info.setPageCount(slot);
                        } else {
                            fileId = (int)resp.getJobId();
                            wsi = dataStore.newRecord();
                            dataStore.loadRecord((short)fileId, wsi);
                            wsi.setFileId((short)fileId);
                        }

                        IoUtils.reportMessage(">>> beginWriteFrFile start");


                        if (null != instr) {
                            channel.openStreamForRead(instr, result, fileLength, offset, this.compressed);
                            // Once the channel has accepted the stream, instr is cleared so the
                            // finally block does not close a stream the channel reads from.
                            if (ResultCode.MRET_SUCCESS == result.result)
                                instr = null;
                        } else {
                            channel.openFileForRead(source_file, result, offset, this.compressed);
                        }

                        if (ResultCode.MRET_SUCCESS != result.result) {
                            resp = (TransferStatusResponse)createResponse();
                            resp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                            resp.setJobId(usePending ? pendingId : jobId);
                            super.handleResponse(resp);
                            return;
                        }

                        long sendTime = System.currentTimeMillis();

                        // Pending mode uses the full length and record mode the remaining size.
                        // For the read timeout, 3,000,000 gives 2500, and anything from 10,000,000
                        // up gives 3000.
                        long totalSize;
                        if (this.usePending) {
                            totalSize = info.getFirstPacked();
                        } else {
                            totalSize = wsi.getFileSize();
                        }
                        // read timeout depends on the size of the file
                        int readTimeout = totalSize < 2000000L ? 2000
                                : totalSize < 5000000L ? 2500
                                : totalSize < 10000000L ? 2500
                                : totalSize < 30000000L ? 3000 : 3000;

                        long idleClockStart = NetUtil.currentMillis();

                        // Counts bytes sent since the resume offset. Each positive read stores the
                        // offset plus this total along with the time since sendTime. For example,
                        // offset 400 after reads of 100 and 150 stores 650. The loop ends only on
                        // a cancel or a return from inside.
                        long bytesSentTotal = 0;

                        // check if cancel requested
                        while (true != this.shouldContinue(fileId, usePending ? slot : 0, retryEnabled)) {
                            // wait for data send
                            long read = channel.sendFromInput(readTimeout, result);
                            if (read > 0) {
                                // reset idle counter on send data
                                idleClockStart = NetUtil.currentMillis();

                                bytesSentTotal += read;

                                if (this.usePending) {
                                    info.setSecondPacked(offset + bytesSentTotal);
                                    info.setTotalBytes(nextRunTime);
                                    info.setSentBytes(System.currentTimeMillis() - sendTime);
                                    dataStore.updateLongStats(fileId, info.getPageCount(), offset + bytesSentTotal,
                                            nextRunTime, false, info.getSentBytes());
                                } else {
                                    wsi.setOffset(offset + bytesSentTotal);
                                    wsi.setTimestamp(nextRunTime);
                                    wsi.setLastSendTime(System.currentTimeMillis() - sendTime);
                                    dataStore.updateShortStats(wsi.getFileId(), offset + bytesSentTotal, nextRunTime,
                                            0, 0, false, wsi.getLastSendTime());
                                }
                            }
                            // Success means all data was written. The record is marked complete
                            // before waiting for the peer.
                            if (ResultCode.MRET_SUCCESS == result.result) {
                                if (this.usePending) {
                                    info.setSecondPacked(info.getFirstPacked());
                                    info.setStatus(ResultCode.MRET_SUCCESS);
                                    dataStore.saveInfo((short)fileId, info, false);
                                } else {
                                    wsi.setOffset(wsi.getFileSize());
                                    wsi.setLastResult(ResultCode.MRET_SUCCESS);
                                    dataStore.saveRecord(wsi);
                                }
                                // bytes written, reset channel
                                channel.reset();

                                // The acknowledgement wait gives up after 90000 with no growth in
                                // the buffer's filled position. Any growth restarts that limit.
                                int largestFill = 0;
                                ResultCode ret = ResultCode.MRET_SUCCESS;
                                ByteBuffer buff;
                                if (this.pollEnabled > 0) {
                                    idleClockStart = NetUtil.currentMillis();
                                    buff = ByteBuffer.wrap(buffer);
                                    while (true) {
                                        if (isCancelled2()) {
                                            // manual cancel
                                            resp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                                            break;
                                        }
                                        ResultCode res = channel.receiveBytes(buff, 2000);
                                        if (ResultCode.MRET_SUCCESS == res) {
                                            // success: file sent
                                            resp.setResCode(ResultCode.MRET_SUCCESS.getCode());
                                            break;
                                        } else if (ResultCode.MRET_ERR_TIMEOUT == res ||
                                                ResultCode.MRET_ERR_WOULDBLOCK == res) {
                                            if (largestFill < buff.position()) {
                                                // reset timeout check
                                                largestFill = buff.position();
                                                idleClockStart = NetUtil.currentMillis();
                                            } else {
                                                // check timeout
                                                if (90000L < NetUtil.unsignedDiff(idleClockStart, NetUtil.currentMillis())) {
                                                    // timeout
                                                    resp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                                    break;
                                                }
                                            }
                                        } else {
                                            resp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                            break;
                                        }
                                    }

                                } else {
                                    resp.setResCode(ResultCode.MRET_SUCCESS.getCode());
                                }

                                // update result
                                super.handleResponse(resp);
                                return;
                            } else if (ResultCode.MRET_ERR_TIMEOUT == result.result ||
                                    ResultCode.MRET_ERR_WOULDBLOCK == result.result) {
                                // Only rounds without new data count toward the 70000 idle limit,
                                // which is measured from the last positive read.
                                if (0 >= read) {
                                    // check idle timeout
                                    if (70000L < NetUtil.unsignedDiff(idleClockStart, NetUtil.currentMillis())) {
                                        // timeout
                                        IoUtils.reportMessage(">>>>> PutTask ret : " + result.result);
                                        if (this.usePending) {
                                            info.setStatus(result.result);
                                            dataStore.saveInfo((short)fileId, info, false);
                                        } else {
                                            wsi.setLastResult(result.result);
                                            dataStore.saveRecord(wsi);
                                        }
                                        channel.reset();
                                        resp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                        super.handleResponse(resp);
                                        return;
                                    }
                                }
                            } else {
                                IoUtils.reportMessage(">>>>> PutTask ret : " + result.result);

                                // store last result
                                if (this.usePending) {
                                    info.setStatus(result.result);
                                    dataStore.saveInfo((short)fileId, info, false);
                                } else {
                                    wsi.setLastResult(result.result);
                                    dataStore.saveRecord(wsi);
                                }
                                channel.reset();
                                resp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                super.handleResponse(resp);
                                return;
                            }
                        }
                        // update status for pending send job, to inform user of state
                        if (this.usePending) {
                            // Reached only when shouldContinue reported a cancel.
                            info.setStatus(ResultCode.MRET_ERR_CANCELED);
                            dataStore.saveInfo((short)fileId, info, false);
                        } else {
                            wsi.setLastResult(ResultCode.MRET_ERR_CANCELED);
                            dataStore.saveRecord(wsi);
                        }
                        channel.reset();
                        resp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                        super.handleResponse(resp);
                    } else {
                        // indicate connection error
                        resp = (TransferStatusResponse)createResponse();
                        resp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                        resp.setJobId(usePending ? pendingId : jobId);
                        super.handleResponse(resp);
                    }
                } catch (Exception e) {
                    // Any exception becomes a communication error, reusing the response already
                    // created if there is one.
                    e.printStackTrace();
                    if (null == resp) {
                        resp = (TransferStatusResponse)createResponse();
                    }
                    resp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                    resp.setJobId(usePending ? pendingId : jobId);
                    super.handleResponse(resp);
                }
            } finally {
                // release resources
                if (null != source) {
                    // This also runs on every early return above.
                    source.close();
                }
                if (null != instr) {
                    try { instr.close(); } catch (Exception e) {}
                }
                releaseConnection(channel);
            }
        } else {
            // send "user canceled" response
            TransferStatusResponse resp = (TransferStatusResponse)createResponse();
            resp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
            resp.setJobId(usePending ? pendingId : jobId);
            super.handleResponse(resp);
        }
    }

    @Override
    protected BaseResponse createResponse()
    {
        // Callers in run cast the result to TransferStatusResponse, so this has to be reached
        // while cancelRequested is false. Only the cancel request gets a ValueResponse.
        BaseResponse resp = null;
        if (cancelRequested) {
            resp = new ValueResponse();
        } else {
            resp = new net.zenvalin.android.response.TransferStatusResponse();
        }
        return resp;
    }

    // returns false once the job has been canceled
    @Override
    public boolean isFinished()
    {
        boolean doContinue = true;

        // check if manually cancelled
        if (shouldContinue(this.jobId, usePending ? this.pendingId : 0, this.retryEnabled)) {
            this.result = ResultCode.MRET_ERR_CANCELED;
            doContinue = false;
        }
        return doContinue;
    }

}
