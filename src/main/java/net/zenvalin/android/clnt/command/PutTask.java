/*
 * Uploads one local file, or one entry opened from an archive, to the server over a
 * FileTransferChannel, and keeps a resumable transfer record in DownloadManager. run checks the
 * source and opens a connection. It reloads retry state and then calls the base run, which sends
 * the text from buildCommand; handleResponse stores or updates the transfer record and rewrites a
 * successful reply to PENDING carrying the record's id. run then streams bytes from the offset the
 * server returned, saves progress into that record after each chunk, and ends by passing a
 * success, communication-error or cancel response to the base handleResponse. A record lives under
 * a short slot id (WaitSendInfo) or under a short id plus a long index (MessageInfo), chosen by
 * setTaskId or setPendingTask before run. The progress callbacks, isFinished and the send loop all
 * ask isCanceled, which reads cancel flags shared through DownloadManager.
 */
package net.zenvalin.android.clnt.command;

import android.content.Context;
import android.text.TextUtils;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.StreamSource;
import app.archive.TextUtil;
import app.archive.TransferListener;
import app.net.util.NetUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileInfoDatabaseManager;
import net.zenvalin.android.client.common.BandwidthMode;
import net.zenvalin.android.client.common.SafFileHandler;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.response.TransferStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.KeyValueEntry;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

/**
 * Serves as its own TransferListener: ArchiveUtils.openEntry is given this object, so the
 * callbacks below can stop an archive read and leave their outcome in resultCode.
 */
public class PutTask extends SocketCommand implements TransferListener
{
    // request
    // remote path and filename
    private String remotePath = "";
    /**
     * The constructor turns null into an empty string. The name goes into the stored
     * TransferCommand description but not into the put command text, which carries only
     * remotePath.
     */
    private String remoteName = "";
    // source file
    private File localFile = null;
    /**
     * Taken from the file length in the constructor only for a regular file, otherwise 0. run
     * replaces it with the archive entry length or the file length before the command is built,
     * and handleResponse stores it as the record's total size.
     */
    private long fileSize = 0;

	/**
	 * Sent as the enc line of the put command and passed to every sendFromInput call; the
	 * setVerifyReply override here writes to it.
	 */
	private boolean encrypt = false;
    private boolean overwrite = false;
    private boolean makeDirs = false;
    private boolean rename = false;
    /**
     * Starts true, so a put command carries the compress line unless this changes; also handed to
     * openSendStream and openSendFile.
     */
    private boolean compress = true;

    /**
     * Package-visible; when set, the put command gains a permmobile line.
     */
    boolean permMobile = false;

    /**
     * When false and a positive long id is checked, isCanceled returns after the pending-pair test
     * and never looks at the short-id flag.
     */
    private boolean keepPending = false;
    /**
     * Short record id; handleResponse narrows it to a short before use.
     */
    private int taskId = 0;
    /**
     * Long index inside the short record; used only when usePending is true, and 0 asks
     * handleResponse to allocate a new one.
     */
    private int pendingId = 0;
    /**
     * Selects the MessageInfo (short id plus long index) storage path instead of the WaitSendInfo
     * slot path.
     */
    private boolean usePending = false;

    // retry
    private boolean retryEnabled = false;
    /**
     * True only when retry is enabled as well. When set, handleResponse keeps the stored offset
     * instead of zeroing it, and the retry line reads retry:continue:.
     */
    private boolean retryContinue = false;
    /**
     * run reloads this from the stored record's server job id. A positive value adds the retry
     * line, and while cancelJob is set it becomes the argument of canceljob.
     */
    private int retryCount = 0;
    /**
     * Set by run when a stored job id exists but the stored last result is not success. While
     * true, buildCommand emits canceljob and createResponse builds a ValueResponse.
     */
    private boolean cancelJob = false;

    // response
    private ResultCode resultCode = ResultCode.MRET_SUCCESS;

    /**
     * Cached result of the database lookup for a zip archive path, so later runs skip the lookup
     * once a non-empty value is found.
     */
    private String archiveName = null;

    /**
     * When above 0, run waits after the upload for sendBuffer to finish on responseBuffer before
     * reporting success.
     */
    private int waitResponse = 0;
    /**
     * Eight bytes, wrapped anew for each wait after an upload; its position is how the wait loop
     * detects progress.
     */
    private byte[] responseBuffer = new byte[8];
    private Context context = null;
    /**
     * Created on first need in run and reused by later runs of the same task.
     */
    private SafFileHandler notifier = null;

    /**
     * Null names become empty strings. The call below goes to the base setVerifyReply, so the
     * override in this class that sets encrypt is bypassed and encrypt keeps its value.
     */
    public PutTask(FileTransferChannel socket, Context context, String remoteName, String remotePath, File localFile, int waitResponse)
    {
        super(socket);

        this.context = context;

        this.remoteName = TextUtil.nonNullOrDefault(remoteName, "", true);
        this.remotePath = TextUtil.nonNullOrDefault(remotePath, "", true);

        this.localFile = localFile;
        if (localFile != null)
        {
            if (localFile.isFile())
            {
                fileSize = localFile.length();
            }
        }

        this.waitResponse = waitResponse;
        super.setVerifyReply(true);
    }

    @Override
    public boolean isCancelled()
    {
        boolean ret = true;
        return ret;
    }

    /**
     * Runs on the server's reply to the command. On success it creates or updates the transfer
     * record and rewrites the reply to PENDING with the record id, which run then reads back
     * through getResponse. On failure it maps generic path and permission codes to their
     * destination-specific forms. Both paths end in the base handler.
     */
    @Override
    protected ResultCode handleResponse(NameFilter objResp)
    {
        // The reply may be null, and both branches test for that; a null reply goes straight to
        // the base handler.
        TransferStatusResponse res = (TransferStatusResponse) objResp;
        if (res != null && ResultCode.MRET_SUCCESS.getCode() == res.getResCode())
        {
            // The id is narrowed to a short, so for example a taskId of 70000 becomes 70000 -
            // 65536 = 4464.
            short jobId = (short) this.taskId;
            do
            {
                if (usePending)
                {
                    // Without a positive short id nothing is stored, and the reply stays a plain
                    // success.
                    if(jobId > 0)
                    {
                        // This local shadows the field, so a newly allocated index is reported in
                        // the reply but is not written back into pendingId.
                        int pendingId = this.pendingId;
                        MessageInfo record = DownloadManager.getInstance().newInfo();
                        if (pendingId > 0)
                        {
                            DownloadManager.getInstance().loadInfo(jobId, pendingId, record);
                        } else
                        {
                            // A fresh long index is allocated when the caller gave none; a result
                            // of 0 or less means allocation failed and the record is not saved.
                            pendingId = DownloadManager.getInstance().allocateLongIndex(jobId);
                        }
                        if (pendingId > 0)
                        {
                            // An existing path is kept, so a reloaded record keeps the name from
                            // its first reply.
                            if (TextUtils.isEmpty(record.getPath()))
                            {
                                record.setPath(res.getName());
                            }
                            // The long index is kept in the page-count field; run reads it back
                            // when it reports progress.
                            record.setPageCount(pendingId);
                            record.setStatus(ResultCode.MRET_PENDING);
                            // A fresh upload resets stored progress to 0, while a continued retry
                            // keeps the offset already reached.
                            if(!retryContinue)
                                record.setSecondPacked(0);

                            record.setReady(false);
                            // The total size goes into the first-packed field; run uses it to pick
                            // the per-send timeout and to mark completion.
                            record.setFirstPacked(fileSize);
                            if (res.getJobId() > 0)
                            {
                                // The server's job id is kept here, and run reads it back as
                                // retryCount on the next attempt.
                                record.setCode(res.getJobId());
                            }

                            DownloadManager.getInstance().saveInfo(jobId, record, false);

                            // Rewriting to PENDING tells run the record exists, and the job id now
                            // carries the long index run uses for progress updates.
                            res.setResCode(ResultCode.MRET_PENDING.getCode());
                            res.setJobId(pendingId);
                        }
                    }
                }
                else
                {
                    // Slot path: a fresh record is filled only when the slot is new, otherwise the
                    // stored one is loaded and updated.
                    WaitSendInfo wsrec = DownloadManager.getInstance().newRecord();
                    if(jobId <= 0)
                    {
                        jobId = DownloadManager.getInstance().allocateSlot();
                    }else
                    {
                        DownloadManager.getInstance().loadRecord(jobId, wsrec);
                    }
                    if (jobId > 0)
                    {
                        // The command description is written only when the record has no file name
                        // yet, so a reloaded record keeps its original description.
                        if (TextUtils.isEmpty(wsrec.getFileName()))
                        {
                        	TransferCommand cmd = new TransferCommand();

                        	cmd.setType(CommandType.PUT);
                        	cmd.setPath(localFile.getAbsolutePath());
                        	cmd.setLabel("");
                        	cmd.setTargetPath(remotePath);
                        	cmd.setTarget(remoteName);
                            cmd.setEncrypt(encrypt);
                            cmd.setOverwrite(overwrite);
                            cmd.setRename(rename);
                        	cmd.setMkdirs(makeDirs);

                            wsrec.setFileName(cmd.toString());
                        }
                        wsrec.setFileId(jobId);
                        wsrec.setLastResult(ResultCode.MRET_PENDING);
                        // As on the pending path, a continued retry keeps the stored offset and
                        // any other run starts from 0.
                        if(!retryContinue)
                            wsrec.setOffset(0);

                        wsrec.setPaused(false);
                        // The sent-bytes field is given the file size here; during sending run
                        // tracks progress in the offset and timestamp fields.
                        wsrec.setSentBytes(fileSize);
                        // The full file size is stored only when the offset is below the file
                        // size. For example, 10,000 bytes at offset 4,000 stores 10,000. Otherwise
                        // the loaded value stays.
                        if (fileSize > res.getOffset())
                            wsrec.setFileSize(fileSize);

                        if (res.getJobId() > 0)
                        {
                            // The server job id is stored as the record's priority, which run
                            // reads back as retryCount.
                            wsrec.setPriority(res.getJobId());
                        }

                        DownloadManager.getInstance().saveRecord(wsrec);

                        res.setResCode(ResultCode.MRET_PENDING.getCode());
                        // run uses this slot id both as the short and the long id when it reloads
                        // the record.
                        res.setJobId(jobId);
                    }else
                    {
                        // Slot allocation failed; the reply stays successful but carries id 0.
                        res.setJobId(0);
                    }
                }
            }while (false);
        }else if(res != null)
        {
            // Generic codes become destination-specific ones, for example an invalid path becomes
            // an invalid destination path; other codes pass through unchanged.
            int resCode = res.getResCode();

            if( ResultCode.MRET_ERR_INVALID_PATH.getCode() == resCode )
            {
                res.setResCode(ResultCode.MRET_ERR_INVALID_DSTPATH.getCode());
            }else if( ResultCode.MRET_ERR_NO_EXIST.getCode() == resCode )
            {
                res.setResCode(ResultCode.MRET_ERR_DST_NO_EXIST.getCode());
            }else if( ResultCode.MRET_ERR_PERMISSION.getCode() == resCode )
            {
                res.setResCode(ResultCode.MRET_ERR_PERMISSION_FOR_DST.getCode());
            }else if( ResultCode.MRET_ERR_MODIFY_OTHERS.getCode() == resCode )
            {
                res.setResCode(ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_DST.getCode());
            }
        }

        return super.handleResponse(objResp);
    }

    /**
     * Builds the text the base run sends. With fileSize 10000, remotePath docs, overwrite set and
     * compress at its default, the result is put, 10000, docs, overwrite, compress on separate
     * lines. With cancelJob set and retryCount 7 it is only canceljob followed by 7 on the next
     * line.
     */
    @Override
    public String buildCommand()
    {
        StringBuffer sb = new StringBuffer();

        // A cancel command carries none of the upload options; run sends it first and then clears
        // the flag before the put command.
        if(cancelJob)
        {
            sb.append("canceljob\n")
                    .append(String.valueOf(retryCount));
        }else
        {
            sb.append("put\n")
                .append(String.valueOf(fileSize))
                .append("\n")
                .append(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(remotePath)));

            if (encrypt)
            {
                sb.append("\nenc");
            }

            if (overwrite)
            {
                sb.append("\noverwrite");
            }

            if (makeDirs)
            {
                sb.append("\nmkdirs");
            }

            if (rename)
            {
                sb.append("\nrename");
            }

            if (compress)
            {
                sb.append("\ncompress");
            }

            if (permMobile)
            {
                sb.append("\npermmobile");
            }

            // The retry line is added only when retry is on and a stored job id was found. For
            // example, retryCount 7 with retryContinue gives retry:continue:7, and without it
            // gives retry:7.
            if (retryEnabled)
            {
                if (retryCount > 0)
                {
                    sb.append("\nretry:");
                    if (retryContinue)
                        sb.append("continue:");
                    sb.append(String.valueOf(retryCount));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Selects the slot path; an id of 0 or less lets handleResponse allocate a new slot.
     */
    public void setTaskId(int tid)
    {
        usePending = false;
        taskId = tid;
    }

    /**
     * Selects the long-index path under short id oid; a tid of 0 asks handleResponse to allocate a
     * new index.
     */
    public void setPendingTask(int oid, int tid)
    {
        usePending = true;
        this.taskId = oid;
        this.pendingId = tid;
    }

    public void setKeepPending( boolean keepPending )
    {
        this.keepPending = keepPending;
    }

    /**
     * Continuation is kept only together with retry, so setRetry(false, true) leaves both flags
     * false.
     */
    public void setRetry( boolean enabled, boolean keepContinuation )
    {
        this.retryEnabled = enabled;
        this.retryContinue = enabled && keepContinuation;
    }

    /**
     * Checks in a fixed order and stops at the first hit: the base cancel flag, then the short and
     * long pair in DownloadManager, then the short-id flag. For a positive longId with keepPending
     * false, a negative pair check returns false without reaching the short-id test.
     */
    public boolean isCanceled( int shortId, int longId, boolean retry )
    {
        boolean ret = false;

        do
        {
            if (super.isCancelled2())
            {
                ret = true;
                break;
            }

            if( longId > 0 )
            {
                if( DownloadManager.getInstance().isPendingPair(shortId, longId) )
                {
                    ret = true;
                    break;
                }

                if( !keepPending )
                {
                    break;
                }
            }

            // Reached with a zero longId, or with keepPending set; a shortId of 0 or less skips
            // this test.
            if( shortId > 0 )
            {
                if( DownloadManager.getInstance().isShortFlagSet((short) shortId) )
                {
                    ret = true;
                    break;
                }
            }
        }
        while( false );

        return ret;
    }

    /**
     * Returning false asks the transfer to stop and records CANCELED in resultCode; true lets it
     * go on.
     */
    @Override
    public boolean onProgress(long bytes, long timeDiff)
    {
        boolean ret = false;
        do
        {
            if( isCanceled(taskId, usePending ? pendingId : 0, retryEnabled) )
            {
                // stop task
                resultCode = ResultCode.MRET_ERR_CANCELED;
                break;
            }

            ret = true; // continue
        }
        while(false);
        return ret;
    }
    /**
     * Unless canceled, stores the reported result, which run reports if ArchiveUtils.openEntry
     * returns no source.
     */
    @Override
    public boolean onFileDone(String fileName, ResultCode resCode, long bytesTotal, long timeDiff)
    {
        boolean ret = false;
        do
        {
            if( isCanceled(taskId, usePending ? pendingId : 0, retryEnabled) )
            {
                // stop task
                resultCode = ResultCode.MRET_ERR_CANCELED;
                break;
            }

            resultCode = resCode;

            ret = true; // continue
        }
        while(false);
        return ret;
    }
    public void setPermMobile(boolean permMobile)
    {
        this.permMobile = permMobile;
    }

    /**
     * Unlike onFileDone this leaves resultCode unchanged on a failure and only stops the transfer
     * when canceled.
     */
    @Override
    public boolean onFileFailed(String fileName, ResultCode resCode, long bytesTotal, long timeDiff)
    {
        boolean ret = false;
        do
        {
            if( isCanceled(taskId, usePending ? pendingId : 0, retryEnabled) )
            {
                // stop task
                resultCode = ResultCode.MRET_ERR_CANCELED;
                break;
            }

            ret = true; // continue
        }
        while(false);
        return ret;
    }

    /**
     * Maps the verify-reply flag onto encrypt, which changes both the command text and how
     * sendFromInput is called.
     */
    @Override
    public void setVerifyReply(boolean val)
    {
        this.encrypt = val;
    }

    /**
     * Performs the whole upload on the caller's thread. Each exit reports exactly one response
     * through the base handleResponse, apart from the successful command reply, which the base run
     * passes through handleResponse in this class. The single-pass do-while lets each failure
     * break out to the shared finally, which closes the source and releases the connection.
     */
    @Override
    protected void run()
    {
        FileTransferChannel s = null;
        StreamSource src = null;
        InputStream srcStm = null;
        long bytesSentTotal = 0;
        // Copied once, so every response and record access in this run uses the same storage path.
        boolean doUsePending = usePending;
        ResultHolder sockRet = new ResultHolder();

        File archiveFile = localFile;
        // A result equal to the local file, or null, means a plain file; any other result is an
        // archive from which an entry is streamed.
        File innerFile = ArchiveUtils.resolveArchiveFile(archiveFile.getAbsolutePath());
        if( innerFile == null || innerFile.equals(archiveFile) )
        {
            boolean fileExists = (archiveFile != null && archiveFile.exists());
            if ( fileExists && archiveFile.isFile() )
            {
                // Null here marks the plain-file case for the rest of run.
                innerFile = null;
            }
            else
            {
                TransferStatusResponse res = (TransferStatusResponse) createResponse();
                // An existing path that is not a regular file is reported as an invalid source,
                // and a missing one as a nonexistent source.
                res.setResCode(fileExists ? ResultCode.MRET_ERR_INVALID_SRCPATH.getCode() : ResultCode.MRET_ERR_SRC_NO_EXIST.getCode());
                res.setResult(archiveFile.getAbsolutePath());
                res.setJobId(doUsePending ? pendingId : taskId);
                // Returns before any connection is opened, so the finally block and
                // releaseConnection do not run for this case.
                super.handleResponse(res);

                return;
            }
        }

        // A cancel already set for a known task is reported without connecting; a taskId of 0
        // skips this test.
        if( taskId > 0 && isCanceled(taskId, doUsePending ? pendingId : 0, retryEnabled) )
        {
            TransferStatusResponse res = (TransferStatusResponse) createResponse();
            res.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
            res.setJobId(doUsePending ? pendingId : taskId);
            super.handleResponse(res);
        }else
        {
            s = openConnection(sockRet);
            if( ResultCode.MRET_SUCCESS == sockRet.returnCode )
            {
                TransferStatusResponse res = null;
                try
                {
                    boolean done = false;
                    long lastTime = 0;

                    if (s != null)
                    {
                        do
                        {
                            // Retry state is reloaded from the stored record on every run. The job
                            // id that handleResponse saved from the server (code or priority) comes
                            // back as retryCount, and the saved byte total comes back as
                            // bytesSentTotal.
                            cancelJob = false;
                            // Retry state is cleared first so that a missing or failed record load
                            // sends a plain put with no retry line.
                            if (retryEnabled)
                            {
                                retryCount = 0;

                                if (doUsePending)
                                {
                                    if (pendingId > 0)
                                    {
                                        MessageInfo record = DownloadManager.getInstance().newInfo();
                                        if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadInfo(taskId, pendingId, record))
                                        {
                                            retryCount = record.getCode();
                                            if(retryCount > 0)
                                            {
                                                // A stored job id whose last state is not success
                                                // means the server may still hold it, so the
                                                // canceljob command is queued first.
                                                if ( ResultCode.MRET_SUCCESS != record.getStatus() )
                                                    cancelJob = true;
                                            }
                                            bytesSentTotal = record.getTotalBytes();
                                        }
                                    }
                                } else
                                {
                                    if(taskId > 0)
                                    {
                                        WaitSendInfo wsrec = DownloadManager.getInstance().newRecord();
                                        if( ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) taskId, wsrec) )
                                        {
                                            retryCount = wsrec.getPriority();
                                            if(retryCount > 0)
                                            {
                                                if ( ResultCode.MRET_SUCCESS != wsrec.getLastResult() )
                                                    cancelJob = true;
                                            }
                                            bytesSentTotal = wsrec.getTimestamp();
                                        }
                                    }
                                }
                            }

                            if (innerFile != null)
                            {
                                if( archiveName == null || archiveName.isEmpty() )
                                {
                                    // look up the stored value for this archive path
                                    KeyValueEntry kv = FileInfoDatabaseManager.getInstance().newEntry();
                                    String extension = ArchiveUtils.getExtension(innerFile.getName());
                                    kv.setKey(innerFile.getAbsolutePath());
                                    // Only a zip entry gets a stored value from the database;
                                    // other extensions, or a failed lookup, leave archiveName as
                                    // it was.
                                    if ( extension != null && extension.equals(ArchiveType.ZIP.getExtension()) &&
                                            ResultCode.MRET_SUCCESS == FileInfoDatabaseManager.getInstance().lookup(kv.getKey(), kv) )
                                    {
                                        this.archiveName = kv.getValue();
                                    }
                                }

                                if (notifier == null)
                                    notifier = new SafFileHandler(context, null);

                                // Opens the entry as a stream; this task is the listener, so a
                                // cancel during opening makes the callbacks return false and leave
                                // CANCELED in resultCode.
                                src = ArchiveUtils.openEntry(innerFile, archiveFile.getAbsolutePath(), archiveName, notifier, this);

                                // With no source, the code the callbacks left in resultCode is
                                // reported, mapped to source-specific forms, and the upload stops.
                                if ( src == null)
                                {
                                    res = (TransferStatusResponse) createResponse();
                                    res.setResCode(resultCode.getCode());
                                    if( ResultCode.MRET_ERR_INVALID_PATH.getCode() == res.getResCode() )
                                    {
                                        res.setResCode(ResultCode.MRET_ERR_INVALID_SRCPATH.getCode());
                                    }else if( ResultCode.MRET_ERR_NO_EXIST.getCode() == res.getResCode() )
                                    {
                                        res.setResCode(ResultCode.MRET_ERR_SRC_NO_EXIST.getCode());
                                    }
                                    res.setJobId(doUsePending ? pendingId : taskId);
                                    super.handleResponse(res);
                                    break;
                                }
                                fileSize = src.getLength();
                                srcStm = src.getStream();
                            }else
                            {
                                // A plain file is sent by the channel itself, so no stream is
                                // opened here.
                                fileSize = archiveFile.length();
                                srcStm = null;
                            }

                            boolean ready = s.isReady();
                            long idleTimeout;
                            // Only a channel that is not ready, not on wifi, and with the
                            // best-bandwidth mode selected gets the short idle limit; every other
                            // case waits 70000 ms.
                            if (!ready && NetworkType.WIFI != s.getNetworkType() &&
                                    BandwidthMode.BESTBANDWIDTH == AppPrefs.getInstance().getBandwidthMode())
                            {
                                // 15s without progress on a non-wifi link
                                idleTimeout = 15000;
                            } else
                            {
                                idleTimeout = 70000;
                            }

                            s.setPending(0x1FC00, false);
                            // The first base run sends canceljob, since buildCommand reads
                            // cancelJob. The flag is then cleared and the socket set back so the
                            // second base run sends the put command on the same channel.
                            if (cancelJob) // send the cancel job command first
                            {
                                super.run();

                                cancelJob = false;
                                socket = s;
                            }

                            super.run();

                            res = (TransferStatusResponse) super.getResponse();
                            // PENDING counts as success here because handleResponse rewrites a
                            // successful reply to PENDING after storing the record. Any other code
                            // ends the task without sending data.
                            if ( ResultCode.MRET_SUCCESS.getCode() != res.getResCode() &&
                                    ResultCode.MRET_PENDING.getCode() != res.getResCode() )
                            {
                                s.reset();
                                break;
                            }

                            // The offset is where the server wants data to begin, which lets an
                            // interrupted upload resume instead of restarting.
                            long offset = res.getOffset();

                            IoUtils.reportMessage(">>> beginWriteFrFile start");
                            if (srcStm != null)
                            {
                                s.openSendStream(srcStm, sockRet, fileSize, offset, compress);

                                // the channel now owns the stream
                                if (ResultCode.MRET_SUCCESS == sockRet.returnCode)
                                {
                                    srcStm = null;
                                }
                            } else
                            {
                                s.openSendFile(archiveFile, sockRet, offset, compress);
                            }
                            // A failed open of either the stream or the file ends the task with a
                            // communication error.
                            if (ResultCode.MRET_SUCCESS != sockRet.returnCode)
                            {
                                res = (TransferStatusResponse) createResponse();
                                res.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                res.setJobId(doUsePending ? pendingId : taskId);
                                super.handleResponse(res);
                                break;
                            }

                            long rStarted = System.currentTimeMillis();

                            int rShort = 0;
                            int rLong = 0;
                            MessageInfo record = null;
                            WaitSendInfo wsrec = null;
                            // The record is reloaded with the id the handled reply carries, so
                            // progress goes into the record handleResponse just saved.
                            if( doUsePending )
                            {
                                rShort = taskId;
                                rLong = res.getJobId();
                                record = DownloadManager.getInstance().newInfo();
                                DownloadManager.getInstance().loadInfo(rShort, rLong, record);
                                record.setPageCount(rLong);
                            }else
                            {
                                rLong = res.getJobId();
                                rShort = rLong;
                                wsrec = DownloadManager.getInstance().newRecord();
                                DownloadManager.getInstance().loadRecord((short)rLong, wsrec);
                                wsrec.setFileId((short) rLong);
                            }

                            // The channel gets a longer TTL while sending; the finally block puts
                            // it back to 70000.
                            s.setTtl(120000);

                            int timeout;
                            long fSize;
                            if( doUsePending )
                            {
                                fSize = record.getFirstPacked();
                            }else
                            {
                                fSize = wsrec.getFileSize();
                            }

                            // The per-send timeout grows with the stored total size; for example
                            // 3,000,000 bytes falls in the second tier and gets 3000 ms, and
                            // anything of 30,000,000 or more gets 10000 ms.
                            if( fSize < 2000000 )
                            {
                                timeout = 2000;
                            }
                            else if( fSize < 5000000 )
                            {
                                timeout = 3000;
                            }
                            else if( fSize < 10000000 )
                            {
                                timeout = 4000;
                            }
                            else if( fSize < 30000000 )
                            {
                                timeout = 6000;
                            }
                            else
                            {
                                timeout = 10000;
                            }

                            long now = NetUtil.currentMillis();
                            lastTime = now;

                            long sentTotal = 0;
                            // Cancel is checked before each send, with the long id included only
                            // on the pending path.
                            while (!isCanceled(rShort, doUsePending ? rLong : 0, retryEnabled))
                            {
                                 // Each call sends what it can within the timeout and reports its
                                 // outcome in sockRet; SUCCESS means the whole source has been
                                 // sent.
                                 long bytesSent = s.sendFromInput(timeout, sockRet, encrypt);

                                 if( bytesSent > 0 )
                                 {
                                     lastTime = NetUtil.currentMillis();
                                     sentTotal += bytesSent;
                                     // The running byte total grows only when the channel was
                                     // ready at the start of this run, while the offset always
                                     // advances.
                                     if(ready)
                                     {
                                         bytesSentTotal += bytesSent;
                                     }

                                     // Progress goes to both the in-memory record and
                                     // DownloadManager's stats. For example, a server offset of
                                     // 4000 after 1500 more bytes stores 5500.
                                     if( doUsePending )
                                     {
                                         record.setSecondPacked(offset + sentTotal);
                                         record.setTotalBytes(bytesSentTotal);
                                         record.setSentBytes(System.currentTimeMillis() - rStarted);

                                         DownloadManager.getInstance().updateLongStats(rShort, record.getPageCount(),
                                                 offset + sentTotal, bytesSentTotal,
                                                 false, record.getSentBytes() );
                                     }else
                                     {
                                         wsrec.setOffset(offset + sentTotal);
                                         wsrec.setTimestamp(bytesSentTotal);
                                         wsrec.setLastSendTime(System.currentTimeMillis() - rStarted);

                                         DownloadManager.getInstance().updateShortStats(wsrec.getFileId(),
                                                 offset + sentTotal, bytesSentTotal,
                                                 0, 0,
                                                 false,
                                                 wsrec.getLastSendTime());
                                     }

                                 }

                                 // On completion the stored offset is set to the full size and the
                                 // state to SUCCESS before the channel is reset.
                                 if( ResultCode.MRET_SUCCESS == sockRet.returnCode )
                                 {
                                     if( doUsePending )
                                     {
                                         record.setSecondPacked(record.getFirstPacked());
                                         record.setStatus(ResultCode.MRET_SUCCESS);

                                         DownloadManager.getInstance().saveInfo((short) rShort, record, false);
                                     }else
                                     {
                                         wsrec.setOffset(wsrec.getFileSize());
                                         wsrec.setLastResult(ResultCode.MRET_SUCCESS);

                                         DownloadManager.getInstance().saveRecord(wsrec);
                                     }

                                     s.reset();

                                     // With waitResponse set, the loop retries sendBuffer in 2000
                                     // ms steps until it succeeds, a cancel arrives, or 90000 ms
                                     // pass without the buffer position moving.
                                     if (waitResponse > 0)
                                     {
                                         int lastPosition = 0;
                                         long timeStarted = NetUtil.currentMillis();

                                         ResultCode resultCode = ResultCode.MRET_SUCCESS;
                                         ByteBuffer wrapper = ByteBuffer.wrap(responseBuffer);

                                         while (true)
                                         {
                                             if (isCancelled2())
                                             {
                                                 res.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                                                 break;
                                             }
                                             resultCode = s.sendBuffer(wrapper, 2000);
                                             if (ResultCode.MRET_SUCCESS == resultCode)
                                             {
                                                 res.setResCode(ResultCode.MRET_SUCCESS.getCode());
                                                 break;
                                             }

                                             if (ResultCode.MRET_ERR_TIMEOUT == resultCode ||
                                                     ResultCode.MRET_ERR_WOULDBLOCK == resultCode)
                                             {
                                                 long delta = 0;

                                                 // Any growth in the buffer position restarts the
                                                 // stall timer, so only a stretch with no progress
                                                 // can time out.
                                                 if (lastPosition < wrapper.position())
                                                 {
                                                     lastPosition = wrapper.position();
                                                     timeStarted = NetUtil.currentMillis();
                                                     continue;
                                                 }

                                                 delta = NetUtil.unsignedDiff(timeStarted, NetUtil.currentMillis());
                                                 if (90000 < delta) // completely stuck in wait loop
                                                 {
                                                     res.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                                     break;
                                                 }

                                             } else
                                             {
                                                 res.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                                 break;
                                             }
                                         }
                                     } else
                                     {
                                         res.setResCode(ResultCode.MRET_SUCCESS.getCode());
                                     }
                                     super.handleResponse(res);
                                     done = true;
                                     break;
                                 }

                                 // A timeout or would-block after sending bytes keeps looping.
                                 // With nothing sent, the loop continues until the time since the
                                 // last progress passes the idle limit; with a 15000 ms limit and
                                 // 16000 ms of silence it falls through to failure.
                                 if( ResultCode.MRET_ERR_TIMEOUT == sockRet.returnCode ||
                                         ResultCode.MRET_ERR_WOULDBLOCK == sockRet.returnCode )
                                 {
                                     if( bytesSent > 0 )
                                     {
                                         continue;
                                     }
                                     // keep waiting until the idle limit is exceeded
                                     if (idleTimeout >= NetUtil.unsignedDiff(lastTime, NetUtil.currentMillis()))
                                     {
                                         continue;
                                     }
                                 }

                                 // Any other socket result, or an idle limit reached, stores that
                                 // result in the record and ends with a communication error.
                                 IoUtils.reportMessage(">>>>> PutTask ret : " + sockRet.returnCode);
                                 if( doUsePending )
                                 {
                                     record.setStatus(sockRet.returnCode);
                                     DownloadManager.getInstance().saveInfo((short) rShort, record, false);
                                 }else
                                 {
                                     wsrec.setLastResult(sockRet.returnCode);
                                     DownloadManager.getInstance().saveRecord(wsrec);
                                 }

                                 s.reset();

                                 done = true;

                                 res.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                 super.handleResponse(res);
                                 break;
                            }

                            // Reached either after a finished send or when isCanceled stopped the
                            // loop; only the latter goes on to record the cancel.
                            if( done )
                            {
                                break;
                            }

                            // the loop ended because the task was canceled
                            if( doUsePending )
                            {
                                // The cancel is saved in the record so a later run with retry sees
                                // a state other than success and sends canceljob first.
                                record.setStatus(ResultCode.MRET_ERR_CANCELED);
                                DownloadManager.getInstance().saveInfo((short) rShort, record, false);
                            }else
                            {
                                wsrec.setLastResult(ResultCode.MRET_ERR_CANCELED);
                                DownloadManager.getInstance().saveRecord(wsrec);
                            }

                            s.reset();
                            res.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                            super.handleResponse(res);
                            break;

                        } while( false );
                    } else
                    {
                        res = (TransferStatusResponse) createResponse();
                        res.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                        res.setJobId(doUsePending ? pendingId : taskId);
                        super.handleResponse(res);
                    }
                } catch (Exception e)
                {
                    // Any exception becomes a communication error, reusing the current reply if
                    // one exists so its job id is kept.
                    e.printStackTrace();

                    if (res == null)
                        res = (TransferStatusResponse) createResponse();
                    res.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                    res.setJobId(doUsePending ? pendingId : taskId);
                    super.handleResponse(res);
                } finally
                {
                    // Both the source and any stream not handed to the channel are closed here
                    // whatever the outcome.
                    if (src != null)
                        src.close();

                    if (srcStm != null)
                    {
                        try
                        {
                            srcStm.close();
                        } catch (Exception e) {}
                    }

                    if (s != null)
                    {
                        // Restores the TTL raised during sending before the connection goes back
                        // to the base class.
                        s.setTtl(70000);
                    }

                    releaseConnection(s);
                }
            }else
            {
                // The connection could not be opened, so a communication error is reported for the
                // task's id.
                TransferStatusResponse res = (TransferStatusResponse) createResponse();
                res.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                res.setJobId(doUsePending ? pendingId : taskId);
                super.handleResponse(res);
            }
        }
    }

    public void setOverwrite(boolean overwrite)
    {
        this.overwrite = overwrite;
    }
    public void setMakeDirs(boolean makeDirs) { this.makeDirs = makeDirs; }
    public void setRename(boolean rename)
    {
        this.rename = rename;
    }

    /**
     * Reports finished unless the task is canceled, in which case it also records CANCELED in
     * resultCode.
     */
    @Override
    public boolean isFinished()
    {
        boolean ret = false;
        do
        {
            if( isCanceled(taskId, usePending ? pendingId : 0, retryEnabled) )
            {
                // stop task
                resultCode = ResultCode.MRET_ERR_CANCELED;
                break;
            }

            ret = true; // finished
        }
        while(false);
        return ret;
    }

    /**
     * While the canceljob command is pending, its reply is parsed as a ValueResponse; otherwise a
     * TransferStatusResponse is built, which run casts its results to.
     */
    @Override
    protected BaseResponse createResponse()
    {
        return cancelJob ? new ValueResponse() : new TransferStatusResponse();
    }
}
