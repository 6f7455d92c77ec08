/*
 * Copies or moves one file for a tracked transfer job, reading from a plain file or from an entry
 * inside an archive, and writing through FileChannels or, for external storage, through a content
 * resolver output stream. run() first fills missing source and destination paths from a stored job
 * record when resuming, then checks both paths and the destination's state. It then creates or
 * updates either a top-level WaitSendInfo record or a per-subtask MessageInfo record in the
 * StoreBase listener and sends a first status response. Next it copies in a loop, saving progress
 * to the store at a size-dependent interval and calling shouldAbort after each chunk, and for a
 * move it deletes the source afterwards. The setters configure fields that run() reads, and the
 * TransferListener callbacks invoked by the archive reader share shouldAbort and record a cancel
 * in the result field.
 */
package net.zenvalin.android.clnt.command;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.FileHandler;
import app.archive.ResultCode;
import app.archive.StreamSource;
import app.archive.TextUtil;
import app.archive.TransferListener;
import app.net.util.NetUtil;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileInfoDatabaseManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.RangeRegistry;
import net.zenvalin.android.client.common.SafFileHandler;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.response.TransferStatusResponse;
import net.zenvalin.store.KeyValueEntry;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.StoreBase;
import net.zenvalin.store.WaitSendInfo;

/**
 * Task that copies or moves a single file, possibly out of an archive.
 */
public class FileTransferTask extends CancellableRequest implements TransferListener {

    /**
     * Source path; when resuming with an empty value, run() fills it from the stored command line
     * or subtask info.
     */
    private String srcPath = "";
    /**
     * Destination path; after validation run() replaces it with the absolute path of the final,
     * possibly renamed, destination so the stored command matches the file actually written.
     */
    private String dstPath = "";
    /**
     * Lets run() proceed when the destination already exists; resume does the same.
     */
    private boolean overwrite = false;
    /**
     * Allows a missing destination parent directory, which is then created; without it run()
     * reports MRET_ERR_DST_NO_EXIST.
     */
    private boolean createDirs = false;
    /**
     * For a copy onto an existing file with neither overwrite nor resume, picks the first indexed
     * name that does not exist instead of failing with MRET_ERR_EXIST_ALREADY.
     */
    private boolean autoRename = false;
    /**
     * false makes the job a move: the source is deleted after a successful copy, and the
     * auto-rename branch for an existing destination is not taken.
     */
    private boolean copy = true;
    /**
     * When set, a subtask whose own flag is clear still stops if the whole task's short flag is
     * set.
     */
    private boolean strictMode = false;
    /**
     * Job slot; a value of 0 or less makes run() allocate a new slot when no subtask is used.
     */
    private int taskId = 0;
    private int subTaskId = 0;
    /**
     * Selects which record kind run() maintains: per-subtask MessageInfo when true, top-level
     * WaitSendInfo when false.
     */
    private boolean hasSubTaskId = false;
    private boolean resume = false;
    /**
     * Only true together with resume; the existing destination length then becomes the starting
     * offset and stored sent-byte counts are kept.
     */
    private boolean appendMode = false;
    /**
     * Store holding job records and cancel flags; the constructor replaces null with the
     * DownloadManager singleton.
     */
    private StoreBase listener = null;

    /**
     * Key handed to ArchiveUtils.openEntry; when empty, run() looks one up for ZIP archives in
     * FileInfoDatabaseManager.
     */
    private String archiveKey = null;
    private Context context = null;
    /**
     * null lets run() decide by whether the destination is on external storage; true forces and
     * false disables the content resolver path, which still needs KitKat or later and a context.
     */
    Boolean useSafDst = null;
    /**
     * Same three-way choice as useSafDst, for the source; it only affects how the source is
     * deleted after a move.
     */
    Boolean useSafSrc = null;

    /**
     * Permission URIs handed to SafFileHandler and the FileUtils helpers for external storage
     * access.
     */
    private Uri[] uris = null;
    /**
     * Created lazily in run() from context and uris when a source lies inside an archive.
     */
    private FileHandler uriSource = null;

    /**
     * Last status recorded by the listener callbacks; run() reports it when the archive entry
     * cannot be opened.
     */
    private ResultCode result = ResultCode.MRET_SUCCESS;

    /**
     * Null src or dst is normalized with an empty default, so the emptiness checks in run() are
     * what reject them.
     */
    public FileTransferTask(final Context context, final String src, final String dst, final boolean copy, final StoreBase manager) {
        this.context = context;
        this.srcPath = TextUtil.nonNullOrDefault(src, "", true);
        this.dstPath = TextUtil.nonNullOrDefault(dst, "", true);
        this.copy = copy;
        this.listener = manager == null ? DownloadManager.getInstance() : manager;

    }

    @Override
    public boolean isCancelled() {
        return true;
    }

    /**
     * Switches the task to top-level record mode; any earlier subTaskId stays but is ignored.
     */
    public void setTaskId(int taskId) {
        this.hasSubTaskId = false;
        this.taskId = taskId;
    }

    /**
     * Switches the task to per-subtask record mode, so run() writes MessageInfo under taskId
     * instead of a WaitSendInfo record.
     */
    public void setTaskIds(int taskId, int subTaskId) {
        this.hasSubTaskId = true;
        this.taskId = taskId;
        this.subTaskId = subTaskId;
    }

    public void setUseSafDst(Boolean useSafDst) {
        this.useSafDst = useSafDst;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    /**
     * appendMode is forced false unless resume is true; for example setResume(false, true) leaves
     * both false.
     */
    public void setResume(boolean resume, boolean appendMode) {
        this.resume = resume;
        this.appendMode = resume && appendMode;
    }

    public void setUris(Uri[] uris) {
        this.uris = uris;
    }

    /**
     * Returns true when the job should stop: a base-class cancel always wins; for a positive
     * subTaskId its own long flag decides, and the task's short flag is consulted only in strict
     * mode; otherwise the short flag of a positive taskId decides. Example: subTaskId 3, not
     * strict, long flag clear gives false even if the task's short flag is set.
     */
    public boolean shouldAbort(final int taskId, final int subTaskId, boolean isResume) {
        boolean result = true;

        if (!super.isCancelled2()) {
            if (subTaskId > 0) {
                if (listener.isLongFlagSet(taskId, subTaskId)) {
                    // Returns the initial true value, since the subtask's own flag is set.
                    return result;
                }
                if (!strictMode) {
                    return false;
                }
            }
            // A taskId of 0 or less can never be flagged, so without a base-class cancel such a
            // job is not aborted here.
            result = taskId > 0 && listener.isShortFlagSet((short)taskId);
        }

        return result;
    }

    /**
     * Called by the archive reader during a transfer; returns true to continue, or false after
     * recording MRET_ERR_CANCELED in result.
     */
    @Override
    public boolean onProgress(long n, long max) {
        boolean result = false;
        if (shouldAbort(this.taskId, this.hasSubTaskId ? this.subTaskId : 0, resume)) {
            this.result = ResultCode.MRET_ERR_CANCELED;
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Unlike the other callbacks, stores the reported result code when the job is not aborted, so
     * run() can report why openEntry produced no stream.
     */
    @Override
    public boolean onFileDone(String name, ResultCode res, long size, long offset) {
        boolean result = false;
        if (shouldAbort(this.taskId, this.hasSubTaskId ? this.subTaskId : 0, resume)) {
            this.result = ResultCode.MRET_ERR_CANCELED;
        }
        else {
            this.result = res;
            result = true;
        }
        return result;
    }

    public void setUseSafSrc(Boolean useSafSrc) {
        this.useSafSrc = useSafSrc;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Keeps the earlier result unless the job is aborted; returns false only on abort.
     */
    @Override
    public boolean onFileFailed(String name, ResultCode res, long size, long offset) {
        boolean result = false;
        if (shouldAbort(this.taskId, this.hasSubTaskId ? this.subTaskId : 0, resume)) {
            this.result = ResultCode.MRET_ERR_CANCELED;
        }
        else {
            result = true;
        }
        return result;
    }

    public void setCreateDirs(boolean createDirs) {
        this.createDirs = createDirs;
    }

    /**
     * Runs the whole transfer on the task's thread and reports through handleResponse: once after
     * setup, and again when copying ends, fails or is canceled. Every exit, including early
     * returns, passes through the finally block that unregisters the range and closes streams.
     */
    @Override
    protected void run() {

        // Each of these may stay null depending on the chosen path: archive entries use srcStream
        // and destStream, external destinations use sourceChannel and os, and local copies use the
        // two channels.
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;
        InputStream srcStream = null;
        OutputStream destStream = null;
        StreamSource archiveStream = null;
        OutputStream os = null;

        // Decided once the paths are known; they select the content resolver instead of plain
        // files.
        boolean dstExternal = false;
        boolean srcExternal = false;

        // A job already flagged before any work gets a single canceled response and no record
        // update; a taskId of 0 or less skips this check.
        if (taskId > 0 && shouldAbort(taskId, this.hasSubTaskId ? this.subTaskId : 0, resume)) {
            TransferStatusResponse res = new net.zenvalin.android.response.TransferStatusResponse();
            res.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
            // The reported job id is the subtask id in subtask mode, otherwise the task id.
            res.setJobId(hasSubTaskId ? subTaskId : taskId);
            super.handleResponse(res);
            return;
        }
        else {

            TransferStatusResponse res = null;
            File src = null;
            File dst = null;
            File dstparent = null;
            File archive = null;
            // Set when source and destination resolve to the same file, so the copy stage is
            // skipped.
            boolean dup = false;
            // Number of bytes already present in the destination and the offset from which copying
            // continues.
            long position = 0;
            int subJobId = 0;
            int jobId = 0;
            WaitSendInfo wrec = null;
            MessageInfo info = null;
            long size = 0;
            byte[] buf = null;
            // last and now hold timestamps of the last progress save; timeout is the save interval
            // in milliseconds and 0 until the first save.
            long len = 0, left;
            long last = 0, now = 0;
            int timeout = 0;

            try {

                // Used both to parse the stored command line when resuming and to build the new
                // command stored in the job record.
                TransferCommand cmd = new TransferCommand();
                wrec = listener.newRecord();
                res = new net.zenvalin.android.response.TransferStatusResponse();

                // Resuming fills in only the paths that were not given; an explicit src or dst
                // always takes precedence over the stored record.
                if (resume) {
                    if (hasSubTaskId) {
                        // The top-level record is loaded only to read its command line, which
                        // supplies the target directory for the destination.
                        if (taskId > 0 && subTaskId > 0 && ResultCode.MRET_SUCCESS == listener.loadRecord((short) taskId, wrec)) {
                            if (info == null) {
                                info = listener.newInfo();
                            }
                            if (ResultCode.MRET_SUCCESS == listener.loadInfo(taskId, subTaskId, info)) {
                                // A stored info code of 0 turns resume and append mode off, so the
                                // file is copied from the start.
                                if (info.getCode() == 0) {
                                    resume = false;
                                    appendMode = false;
                                }
                                if (srcPath == null || srcPath.isEmpty()) {
                                    srcPath = info.getPath();
                                }
                                if (dstPath == null || dstPath.isEmpty()) {
                                    // The destination becomes the job's target directory plus the
                                    // file name stored for this subtask.
                                    cmd.parseLine(wrec.getFileName());
                                    dstPath = cmd.getTargetPathName() + File.separator + info.getName();
                                }
                            }
                        }
                    }
                    else if (taskId > 0 && ResultCode.MRET_SUCCESS == listener.loadRecord((short) taskId, wrec)) {
                        // A record with priority 0 turns resume off; priority is set to the job id
                        // only when setup succeeded or stayed pending, so a job whose setup failed
                        // is not resumed.
                        if (wrec.getPriority() == 0) {
                            resume = false;
                            appendMode = false;
                        }
                        // The command line stored in the record's file name field holds the source
                        // and target path of the job.
                        cmd.parseLine(wrec.getFileName());
                        if (srcPath == null || srcPath.isEmpty()) {
                            srcPath = cmd.getPathName();
                        }
                        if (dstPath == null || dstPath.isEmpty()) {
                            dstPath = cmd.getTargetPathName();
                        }
                    }
                }

                // Source is checked first, so with both paths empty the reported error is
                // MRET_ERR_INVALID_SRCPATH.
                if (srcPath == null || srcPath.isEmpty()) {
                    res.setResCode(ResultCode.MRET_ERR_INVALID_SRCPATH.getCode());
                }
                else if (dstPath == null || dstPath.isEmpty()) {
                    res.setResCode(ResultCode.MRET_ERR_INVALID_DSTPATH.getCode());
                }
                else {

                    src = new File(srcPath);
                    dst = new File(dstPath);
                    dstparent = dst.getParentFile();

                    // The destination uses the content resolver only on KitKat or later with a
                    // context, and either when forced or, with no explicit choice, when it lies on
                    // external storage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && context != null
                            && ((useSafDst != null && useSafDst) || (useSafDst == null && FileUtils.isOnExternalStorage(context, dst)))) {
                        dstExternal = true;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && context != null
                            && ((useSafSrc != null && useSafSrc) || (useSafSrc == null && FileUtils.isOnExternalStorage(context, src)))) {
                        srcExternal = true;
                    }

                    // Looks for an archive containing the source path; a result different from src
                    // means the source is an entry inside that archive.
                    archive = ArchiveUtils.resolveArchiveFile(src.getAbsolutePath());
                    // For an archive entry the entry's existence is not checked here; a missing
                    // entry surfaces when openEntry returns null.
                    if (archive != null && !archive.equals(src)) {
                        res.setResCode(ResultCode.MRET_SUCCESS.getCode());
                    }
                    else {
                        archive = null;
                        // A plain source must exist on disk.
                        if (!src.exists()) {
                            res.setResCode(ResultCode.MRET_ERR_SRC_NO_EXIST.getCode());
                        }
                        else {
                            res.setResCode(ResultCode.MRET_SUCCESS.getCode());
                        }
                    }

                    if (ResultCode.MRET_SUCCESS.getCode() == res.getResCode()) {

                        // Destination checks run in this order: missing parent, missing file, copy
                        // onto existing file, same file, overwrite or resume, otherwise already
                        // exists.
                        if (!dstparent.exists() && !createDirs) {
                            res.setResCode(ResultCode.MRET_ERR_DST_NO_EXIST.getCode());
                        }
                        else if (!dst.exists()) {
                            res.setResCode(ResultCode.MRET_PENDING.getCode());
                        }
                        else if (!this.overwrite && !this.resume && this.copy) {
                            if (autoRename) {
                                // Tries suffix indexes 1, 2, 3 and so on; if the names for indexes
                                // 1 and 2 exist and 3 does not, index 3 is used.
                                int index = 0;
                                File other = dst;
                                while (other == null || other.exists()) {
                                    index ++;
                                    other = new File(TextUtil.appendIndexSuffix(dst.getAbsolutePath(), index));
                                }

                                dst = other;
                                res.setResCode(ResultCode.MRET_PENDING.getCode());

                            }
                            else {
                                res.setResCode(ResultCode.MRET_ERR_EXIST_ALREADY.getCode());

                            }
                        }
                        else if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
                            // source and destination are the same file, nothing to copy
                            res.setResCode(ResultCode.MRET_SUCCESS.getCode());
                            // Because dup is set, no streams are opened and the success already in
                            // the response is what gets reported.
                            dup = true;
                        }
                        else if (this.overwrite || this.resume) {
                            // An existing destination is replaced, or appended to when resuming in
                            // append mode.
                            res.setResCode(ResultCode.MRET_PENDING.getCode());
                        }
                        else {
                            // Reached for a move onto a different existing file without overwrite
                            // or resume.
                            res.setResCode(ResultCode.MRET_ERR_EXIST_ALREADY.getCode());
                        }
                    }
                }

                // Stores the final destination name and path, including any auto-rename, before
                // the record is written.
                if (dst != null) {
                    res.setName(dst.getName());
                    dstPath = dst.getAbsolutePath();
                }

                // jobId may be replaced below by an allocated slot or the stored record's id.
                jobId = taskId;

                if (this.hasSubTaskId) {
                    // Subtask records need a positive parent task id; otherwise the job gets
                    // MRET_ERR_INVALID_PARM.
                    if (jobId > 0) {
                        subJobId = subTaskId;

                        // info is null here unless the resume branch loaded it.
                        if (info == null) {
                            info = listener.newInfo();
                        }

                        // Without a subtask id, a new long index is allocated under the task.
                        if (subJobId <= 0) {
                            subJobId = listener.allocateLongIndex(jobId);
                        }
                        else if (info.getPageCount() > 0) {
                            // A page count loaded while resuming is used as the subtask id.
                            subJobId = info.getPageCount();
                        }
                        else {
                            // A failed load replaces a success or pending code with the load error
                            // but leaves an earlier error untouched, then clears the subtask id so
                            // no info is saved.
                            ResultCode loadRes = listener.loadInfo(jobId, subJobId, info);
                            if (ResultCode.MRET_SUCCESS != loadRes) {
                                if (ResultCode.MRET_SUCCESS.getCode() == res.getResCode() ||
                                        ResultCode.MRET_PENDING.getCode() == res.getResCode()) {
                                    res.setResCode(loadRes.getCode());
                                }
                                info.setPageCount(0);
                                subJobId = 0;
                            }
                        }

                        // The info is saved even when setup failed, so the failure status is
                        // stored for this subtask.
                        if (subJobId > 0) {
                            if (ResultCode.MRET_SUCCESS.getCode() == res.getResCode() ||
                                    ResultCode.MRET_PENDING.getCode() == res.getResCode()) {
                                // The stored command's target directory is stripped from the
                                // destination path to give the subtask's relative path; the index
                                // passed is the target directory length plus one separator, so for
                                // target /data/out and destination /data/out/a/b.txt it is 10.
                                // With autoRename and an already loaded record the reload is
                                // skipped.
                                if (autoRename && wrec.getFileId() > 0 ||
                                        ResultCode.MRET_SUCCESS == listener.loadRecord((short) jobId, wrec)) {
                                    cmd.parseLine(wrec.getFileName());
                                    info.setRelativePath(TextUtil.substringFrom(dstPath,
                                            cmd.getTargetPathName().length() + 1));
                                }
                                // Priority is set only when setup did not fail.
                                info.setPriority(subJobId);
                            }
                            info.setPageCount(subJobId);
                            // Outside append mode the sent-byte count restarts at 0; in append
                            // mode the stored count is kept.
                            if (!appendMode) {
                                info.setSentBytes(0L);
                            }

                            // The stored status mirrors the setup result, so a pending copy is
                            // recorded as pending.
                            info.setStatus(ResultCode.fromCode(res.getResCode()));
                            listener.saveInfo((short) jobId, info, false);
                            res.setJobId(subJobId);
                        }
                    }
                    else if (ResultCode.MRET_SUCCESS.getCode() == res.getResCode() ||
                            ResultCode.MRET_PENDING.getCode() == res.getResCode()) {
                        // Subtask mode with a non-positive task id keeps an earlier error code but
                        // turns success or pending into an invalid-parameter error.
                        res.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
                    }
                }
                else {
                    // Without a task id a new slot is allocated from the store.
                    if (jobId <= 0) {
                        jobId = listener.allocateSlot();
                    }
                    else if (wrec.getFileId() > 0) {
                        jobId = wrec.getFileId();
                    }
                    else {
                        // A failed load replaces a success or pending code with the load error and
                        // leaves jobId 0, so no record is written.
                        ResultCode loadRes = listener.loadRecord((short) jobId, wrec);
                        if (ResultCode.MRET_SUCCESS != loadRes) {
                            if (ResultCode.MRET_SUCCESS.getCode() == res.getResCode() ||
                                    ResultCode.MRET_PENDING.getCode() == res.getResCode()) {
                                res.setResCode(loadRes.getCode());
                            }
                            wrec.setFileId((short)0);
                            jobId = 0;
                        }
                    }

                    // The command describes this copy or move and is stored in the record's file
                    // name field, the same field parseLine reads when the job is resumed.
                    if (jobId > 0) {
                        cmd.setType(copy ? CommandType.CP : CommandType.MV);
                        cmd.setPath(srcPath);
                        cmd.setLabel("");
                        cmd.setTargetPath(dstPath);
                        cmd.setTarget("");
                        cmd.setEncrypt(false);
                        cmd.setOverwrite(overwrite);
                        cmd.setMkdirs(createDirs);
                        cmd.setRename(autoRename);

                        wrec.setFileName(cmd.toString());
                        if (ResultCode.MRET_SUCCESS.getCode() == res.getResCode() ||
                                ResultCode.MRET_PENDING.getCode() == res.getResCode()) {
                            // Priority stays unset on failure, which later makes a resume of this
                            // record start from scratch.
                            wrec.setPriority(jobId);
                        }
                        wrec.setFileId((short)jobId);
                        // Outside append mode the sent-byte count restarts at 0.
                        if (!appendMode) {
                            wrec.setSentBytes(0L);
                        }
                        // An existing-destination error is stored as pending, so the record still
                        // shows the job as waiting.
                        if (res.getResCode() == ResultCode.MRET_ERR_EXIST_ALREADY.getCode()) {
                            wrec.setLastResult(ResultCode.MRET_PENDING);
                        }
                        else {
                            wrec.setLastResult(ResultCode.fromCode(res.getResCode()));
                        }

                        listener.saveRecord(wrec);
                        res.setJobId(jobId);
                    }
                    else {
                        res.setJobId(0);
                    }
                }
                // The subtask or task id is set again for the response, whichever branch ran
                // above.
                res.setJobId(this.hasSubTaskId ? subJobId : jobId);
                // First response, sent before any data moves; it carries pending, success or the
                // setup error.
                super.handleResponse(res);

                // Copying starts only for pending or non-duplicate success; any setup error ends
                // run() after the first response.
                if ((ResultCode.MRET_SUCCESS.getCode() == res.getResCode() ||
                        ResultCode.MRET_PENDING.getCode() == res.getResCode()) && !dup) {

                    // Start time of the copy; the elapsed milliseconds since it are stored with
                    // the progress.
                    long modified = System.currentTimeMillis();

                    // An archive key is looked up only when none is set, and only for archives
                    // with the ZIP extension; other types are opened with a null or empty key.
                    if (archive != null) {
                        if (archiveKey == null || archiveKey.isEmpty()) {
                            KeyValueEntry rec = FileInfoDatabaseManager.getInstance().newEntry();
                            String ext = ArchiveUtils.getExtension(archive.getName());
                            rec.setKey(archive.getAbsolutePath());
                            if (ext != null && ext.equals(ArchiveType.ZIP.getExtension())) {
                                if (ResultCode.MRET_SUCCESS == FileInfoDatabaseManager.getInstance().lookup(rec.getKey(), rec)) {
                                    archiveKey = rec.getValue();
                                }
                            }
                        }

                        // The handler lets the archive reader reach storage through the permission
                        // URIs.
                        if (uriSource == null) {
                            uriSource = new SafFileHandler(context, uris);
                        }
                        // Passing this as the TransferListener means the reader's callbacks run
                        // shouldAbort and may record a cancel or the reader's own result code in
                        // result.
                        archiveStream = ArchiveUtils.openEntry(archive, srcPath, archiveKey, uriSource, this);
                        // A null stream ends the job with whatever result the callbacks recorded,
                        // which stays MRET_SUCCESS if none of them ran.
                        if (archiveStream == null) {
                            res.setResCode(this.result.getCode());
                            res.setJobId(this.hasSubTaskId ? subJobId : jobId);
                            super.handleResponse(res);
                            return;
                        }
                        // The entry's length, not the archive file's, is the total to copy.
                        size = archiveStream.getLength();
                        srcStream = archiveStream.getStream();
                    }
                    else {
                        size = src.length();
                    }

                    try {
                        res.setJobId(this.hasSubTaskId ? subJobId : jobId);

                        // The job's range is registered only for a DownloadManager store, and the
                        // finally block removes it again on every exit.
                        if (listener instanceof DownloadManager) {
                            RangeRegistry.getInstance().addRange(
                                    ((DownloadManager) listener).getType(),
                                    (short)jobId,
                                    this.hasSubTaskId ? subJobId : 0, (short) 1);
                        }

                        // In append mode the bytes already in the destination are kept; for
                        // example a 1000-byte source and a 400-byte destination give offset 400
                        // and size 600.
                        if (resume && appendMode && dst.exists()) {
                             position = dst.length();
                        }
                        res.setOffset(position);
                        res.setSize(size - position);

                        // Progress for a subtask is written into info, so a missing info fails the
                        // job before any stream is opened.
                        if (this.hasSubTaskId && info == null) {
                            res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                            super.handleResponse(res);
                            return;
                        }

                        // true makes the destination open in append mode, so bytes written before
                        // a resume are not truncated.
                        boolean fifo = false;

                        // Records a failure to open the destination stream without throwing; it is
                        // checked after the three open paths.
                        ResultCode connectRes = ResultCode.MRET_SUCCESS;

                        // Three open paths follow: an archive entry copied through a byte buffer,
                        // a plain source to an external destination, and a plain source to a local
                        // file through channels.
                        if (archive != null) {

                            // For an external destination the parent is prepared through
                            // checkMediaWritable; otherwise createDirectory is used with the
                            // permission URIs.
                            if (!dstparent.exists()) {
                                if (dstExternal) {
                                    //create folder if it does not exist
                                    FileUtils.checkMediaWritable(context, uris, dstparent);
                                }
                                else {
                                    FileUtils.createDirectory(context, uris, dstparent, true);
                                }
                            }

                            // This buffer is used both to skip resumed bytes and for the copy
                            // loop.
                            buf = new byte[8192];
                            // Archive entry streams can only be read forward, so resuming reads
                            // and discards the bytes already written.
                            if (position > 0) {
                                fifo = true;

                                // skip the part of the entry that was already written
                                long skipped = 0;
                                long pending = 0;

                                // Reads at most one buffer per step; with position 20000 and an
                                // 8192-byte buffer it reads 8192, 8192 and then 3616 bytes.
                                while (position > skipped) {
                                    pending = position - skipped;
                                    try {
                                        if (pending > buf.length) {
                                            pending = buf.length;
                                        }
                                        // An end of stream, a zero-length read or an exception
                                        // stops the skip early, which the check below reports as a
                                        // failure.
                                        pending = srcStream.read(buf, 0, (int) pending);
                                        if (pending > 0) {
                                            skipped += pending;
                                            continue;
                                        }
                                    }
                                    catch (Exception ignored) {
                                    }
                                    break;
                                }

                                // The copy continues only when exactly position bytes were
                                // skipped, so the appended data lines up with the destination.
                                if (position != skipped) {
                                    res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                                    super.handleResponse(res);
                                    return;
                                }
                            }
                            // Before Lollipop the destination is reached through a media URI,
                            // later through a DocumentFile; mode "wa" appends and "w" replaces.
                            if (dstExternal) {
                                try {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        Uri target = FileUtils.getOrInsertMediaUri(
                                                context, dst.getAbsolutePath());
                                        if (target == null) {
                                            connectRes = ResultCode.MRET_ERR_FAIL;
                                        }
                                        else {
                                            destStream = context.getContentResolver().openOutputStream(target, fifo ? "wa" : "w");
                                        }
                                    }
                                    else {
                                        DocumentFile dstdoc = FileUtils.getDocumentFile(context, null, dst, false, true);

                                        if (dstdoc == null) {
                                            connectRes = ResultCode.MRET_ERR_FAIL;
                                        }
                                        else {
                                            destStream = context.getContentResolver().openOutputStream(dstdoc.getUri(), fifo ? "wa" : "w");
                                        }
                                    }
                                }
                                catch (FileNotFoundException ex) {
                                    // A missing document is reported as MRET_ERR_NO_EXIST, other
                                    // errors as MRET_ERR_FAIL.
                                    connectRes = ResultCode.MRET_ERR_NO_EXIST;
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                    connectRes = ResultCode.MRET_ERR_FAIL;
                                }
                            }
                            else {
                                // The same fifo flag controls appending for a local destination.
                                destStream = new FileOutputStream(dst, fifo);
                            }
                        }
                        else if (dstExternal) {
                            // A plain source is read through a channel, so resuming can seek
                            // directly instead of reading and discarding.
                            sourceChannel = new FileInputStream(src).getChannel();
                            if (!dstparent.exists()) {
                                FileUtils.checkMediaWritable(context, uris, dstparent);
                            }

                            buf = new byte[8192];
                            // A seek failure ends the job with MRET_ERR_FAIL; a successful seek
                            // switches the destination to append mode.
                            if (position > 0) {
                                try {
                                    sourceChannel.position(position);
                                    fifo = true;
                                }
                                catch (Exception ignored) {
                                    res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                                    super.handleResponse(res);
                                    return;
                                }
                            }

                            try {
                                // Same destination opening as for archive entries; the stream is
                                // kept in os rather than destStream.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    Uri target = FileUtils.getOrInsertMediaUri(
                                            context, dst.getAbsolutePath());
                                    if (target == null) {
                                        connectRes = ResultCode.MRET_ERR_FAIL;
                                    }
                                    else {
                                        os = context.getContentResolver().openOutputStream(target, fifo ? "wa" : "w");
                                    }
                                }
                                else {
                                    DocumentFile dstdoc = FileUtils.getDocumentFile(context, null, dst, false, true);

                                    if (dstdoc == null) {
                                        connectRes = ResultCode.MRET_ERR_FAIL;
                                    }
                                    else {
                                        os = context.getContentResolver().openOutputStream(dstdoc.getUri(), fifo ? "wa" : "w");
                                    }
                                }
                            }
                            catch (FileNotFoundException ex) {
                                connectRes = ResultCode.MRET_ERR_NO_EXIST;
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                connectRes = ResultCode.MRET_ERR_FAIL;
                            }
                        }
                        else {
                            // For a local destination both ends are channels, which allows
                            // transferFrom in the loop.
                            sourceChannel = new FileInputStream(src).getChannel();
                            if (!dstparent.exists()) {
                                FileUtils.createDirectory(context, null, dstparent, true);
                            }

                            // When resuming, the source channel is moved to the offset and the
                            // destination opened for appending, so both sides start at the same
                            // byte.
                            if (position > 0) {
                                try {
                                    sourceChannel.position(position);
                                }
                                catch (Exception ignored) {
                                    res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                                    super.handleResponse(res);
                                    return;
                                }

                                destChannel = new FileOutputStream(dst, true).getChannel();
                            }
                            else {
                                // Without resume the destination is truncated.
                                destChannel = new FileOutputStream(dst).getChannel();
                            }
                        }

                        // A failed destination open ends the job with that code; the finally block
                        // closes whatever was opened.
                        if (ResultCode.MRET_SUCCESS != connectRes) {
                            res.setResCode(connectRes.getCode());
                            super.handleResponse(res);
                            return;
                        }

                        // Upper limit per transferFrom call, 4194303 bytes; a 10,000,000-byte file
                        // is moved in chunks of 4194303, 4194303 and 1611394.
                        long max = 0x3FFFFF;
                        ByteBuffer byteBuffer = null;
                        // Bytes gathered in buf for the next archive write.
                        int filled = 0;
                        //loop until the job ends or is aborted
                        while (true) {

                            // Each pass moves one chunk on the chosen path, then saves progress if
                            // the interval has passed, then checks for cancellation.
                            if (archive != null) {
                                try {
                                    // fill the buffer up to its last kilobyte or the end of the entry
                                    while (filled < buf.length - 1024) {
                                        // The buffer is filled until less than 1024 bytes of free
                                        // space remain; with 8192 bytes, reading continues while
                                        // fewer than 7168 are filled.
                                        len = srcStream.read(buf, filled, buf.length - filled);
                                        if (len < 0) {
                                            break;
                                        }
                                        // len is reset after a good read, so after this loop a
                                        // negative len means only that the last read reached the
                                        // end of the entry.
                                        filled += (int) len;
                                        len = 0;
                                    }

                                    // Data is written even when the end was reached in the same
                                    // pass, so the final partial buffer is not lost.
                                    if (filled > 0) {
                                        destStream.write(buf, 0, filled);
                                        position += filled;
                                        filled = 0;
                                    }

                                    // The archive path sets success but does not break here; the
                                    // loop ends at the next progress save that sees a non-pending
                                    // result.
                                    if (len < 0) {
                                        res.setResCode(ResultCode.MRET_SUCCESS.getCode());
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                    res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                                }
                            }
                            else if (dstExternal) {
                                try {
                                    // The buffer wrapper is created once and cleared for each
                                    // pass; the clear goes through Buffer so the call compiles
                                    // against the Buffer method that older Android runtimes
                                    // provide.
                                    if (byteBuffer == null) {
                                        byteBuffer = ByteBuffer.wrap(buf);
                                    }
                                    else {
                                        ((Buffer) byteBuffer).clear();
                                    }

                                    len = 0;
                                    // Keeps reading until the buffer is full or the source ends;
                                    // len stays negative only when the end was reached.
                                    while (byteBuffer.remaining() > 0 && (len = sourceChannel.read(byteBuffer)) >= 0) {
                                        // keep reading until the buffer is full or the file ends
                                    }
                                    // The buffer position is the number of bytes read in this
                                    // pass, which may be 0 at end of file.
                                    int written = byteBuffer.position();
                                    os.write(buf, 0, written);

                                    //advance pointer
                                    if (written > 0) {
                                        position += written;
                                    }

                                    // Ends when the source is exhausted or the expected size is
                                    // reached, storing the final byte count and elapsed time
                                    // before leaving the loop.
                                    if (len < 0 || size <= position) {
                                        res.setResCode(ResultCode.MRET_SUCCESS.getCode());
                                        if (this.hasSubTaskId) {
                                            info.setSentBytes(position);
                                            // totalBytes receives the elapsed milliseconds of the
                                            // copy here.
                                            info.setTotalBytes(System.currentTimeMillis() - modified);
                                            listener.updateLongStats(jobId, info.getPageCount(), position, 0L, true, info.getSentBytes());
                                        }
                                        else {
                                            wrec.setSentBytes(position);
                                            wrec.setLastSendTime(System.currentTimeMillis() - modified);
                                            listener.updateShortStats(wrec.getFileId(), position, 0L, 0, 0, true, wrec.getSentBytes());
                                        }

                                        break;
                                    }
                                }
                                catch (IOException ex) {
                                    //out of space
                                    ex.printStackTrace();
                                    // An IOException whose message contains ENOSPC, the errno name
                                    // for a full device, is reported as MRET_ERR_NO_SPACE; any
                                    // other becomes MRET_ERR_FAIL and the loop ends at the next
                                    // progress save.
                                    if (TextUtil.nonNullOrDefault(ex.getMessage(), "", false).indexOf("ENOSPC") >= 0) {
                                        res.setResCode(ResultCode.MRET_ERR_NO_SPACE.getCode());
                                    }
                                    else {
                                        res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                    res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                                }
                            }
                            else {
                                try {
                                    // Copies at most max bytes of what remains; a source shorter
                                    // than size, a zero-byte transfer keeps the loop running until
                                    // a save sees a non-pending result or the job is canceled.
                                    left = size - position;
                                    if (left > max) {
                                        left = max;
                                    }

                                    // transferFrom reads from the source channel's current
                                    // position and writes at the given destination position, so
                                    // both advance together by len.
                                    len = destChannel.transferFrom(sourceChannel, position, left);
                                    if (len > 0) {
                                        position += len;
                                    }

                                    // Reaching the expected size stores the final count and leaves
                                    // the loop at once, without waiting for a progress save.
                                    if (size <= position) {
                                        res.setResCode(ResultCode.MRET_SUCCESS.getCode());
                                        if (this.hasSubTaskId) {
                                            info.setSentBytes(position);
                                            info.setTotalBytes(System.currentTimeMillis() - modified);
                                            listener.updateLongStats(jobId, info.getPageCount(), position, 0L, true, info.getSentBytes());
                                        }
                                        else {
                                            wrec.setSentBytes(position);
                                            wrec.setLastSendTime(System.currentTimeMillis() - modified);
                                            listener.updateShortStats(wrec.getFileId(), position, 0L, 0, 0, true, wrec.getSentBytes());
                                        }

                                        break;
                                    }

                                }
                                catch (IOException ex) {
                                    //out of space
                                    ex.printStackTrace();
                                    if (TextUtil.nonNullOrDefault(ex.getMessage(), "", false).indexOf("ENOSPC") >= 0) {
                                        res.setResCode(ResultCode.MRET_ERR_NO_SPACE.getCode());
                                    }
                                    else {
                                        res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                    res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                                }
                            }

                            // store the progress once per interval; a non-pending result ends the job here
                            if (last > 0) {
                                // now is only read once a first save has set last; on the first
                                // pass it stays 0.
                                now = NetUtil.currentMillis();
                            }
                            // The first pass always saves; later passes save once at least timeout
                            // milliseconds have passed since the last save.
                            if (last <= 0 || NetUtil.elapsedMillis(last, now) >= timeout) {

                                // The record is reloaded first so fields changed elsewhere in the
                                // store are kept, then the ids are restored before writing.
                                if (this.hasSubTaskId) {
                                    listener.loadInfo(jobId, subJobId, info);
                                    info.setPageCount(subJobId);
                                }
                                else {
                                    listener.loadRecord((short) jobId, wrec);
                                    wrec.setFileId((short) jobId);
                                }

                                //new job
                                if (timeout == 0) {

                                    // The first save records the total size, current position,
                                    // status and elapsed time.
                                    if (this.hasSubTaskId) {
                                        info.setFileSize(size);
                                        info.setSentBytes(position);
                                        info.setStatus(ResultCode.fromCode(res.getResCode()));
                                        info.setTotalBytes(System.currentTimeMillis() - modified);
                                        listener.saveInfo((short) jobId, info, false);
                                    }
                                    else {
                                        wrec.setFileSize(size);
                                        wrec.setSentBytes(position);
                                        wrec.setLastResult(ResultCode.fromCode(res.getResCode()));
                                        listener.saveRecord(wrec);
                                    }

                                    // Sets the interval between later saves: 5 seconds for sizes
                                    // under 500,000,000 bytes and 10 seconds for larger ones.
                                    if (size < 50 * 1000000) {
                                        timeout = 5 * 1000;
                                    }
                                    else if (size < 100 * 1000000) {
                                        timeout = 5 * 1000;
                                    }
                                    else if (size < 500 * 1000000) {
                                        timeout = 5 * 1000;
                                    }
                                    else {
                                        timeout = 10 * 1000;

                                    }

                                    // A result that is no longer pending at the first save ends
                                    // the loop right after storing it.
                                    if (res.getResCode() != ResultCode.MRET_PENDING.getCode()) {
                                        break;
                                    }
                                }
                                else if (res.getResCode() != ResultCode.MRET_PENDING.getCode()) {
                                    // A finished or failed copy stores its final position and
                                    // status, then leaves the loop.
                                    if (this.hasSubTaskId) {
                                        info.setSentBytes(position);
                                        info.setStatus(ResultCode.fromCode(res.getResCode()));
                                        info.setTotalBytes(System.currentTimeMillis() - modified);
                                        listener.updateLongStats(jobId, info.getPageCount(), position, 0L, true, info.getSentBytes());
                                    }
                                    else {
                                        wrec.setSentBytes(position);
                                        wrec.setLastResult(ResultCode.fromCode(res.getResCode()));
                                        listener.saveRecord(wrec);
                                    }

                                    break;
                                }
                                else {
                                    // A still pending copy only updates the byte count and elapsed
                                    // time.
                                    if (this.hasSubTaskId) {
                                        info.setSentBytes(position);
                                        info.setTotalBytes(System.currentTimeMillis() - modified);
                                        listener.updateLongStats(jobId, info.getPageCount(), position, 0L, true, info.getSentBytes());
                                    }
                                    else {
                                        wrec.setSentBytes(position);
                                        wrec.setLastSendTime(System.currentTimeMillis() - modified);
                                        listener.updateShortStats(wrec.getFileId(), position, 0L, 0, 0, true, wrec.getSentBytes());
                                    }
                                }

                                // On the first save now is still 0, so the current time is taken
                                // before it becomes last.
                                if (0L == now) {
                                    now = NetUtil.currentMillis();
                                }
                                last = now;
                            }

                            // Checked after every chunk, so a cancel takes effect within one
                            // chunk; the stored record is reloaded, marked canceled and saved.
                            if (shouldAbort(jobId, this.hasSubTaskId ? subJobId : 0, resume)) {
                                if (this.hasSubTaskId) {
                                    listener.loadInfo(jobId, subJobId, info);
                                    info.setPageCount(subJobId);
                                    info.setStatus(ResultCode.MRET_ERR_CANCELED);
                                    listener.saveInfo((short) jobId, info, false);
                                }
                                else {
                                    listener.loadRecord((short) jobId, wrec);
                                    wrec.setFileId((short)jobId);
                                    wrec.setLastResult(ResultCode.MRET_ERR_CANCELED);
                                    listener.saveRecord(wrec);
                                }

                                // The canceled code and text go into the final response sent after
                                // the loop.
                                res.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                                res.setResult("canceled");
                                break;
                            }
                        }

                        // A move deletes the source only after a successful copy and only if the
                        // destination exists; an external source is removed through the document
                        // API, and any error is printed without changing the result.
                        if (res.getResCode() == ResultCode.MRET_SUCCESS.getCode() && !this.copy) {
                            try {
                                if (dst.exists()) {
                                    if (srcExternal) {
                                        FileUtils.deleteDocument(context, uris, src);
                                    }
                                    else {
                                        src.delete();
                                    }
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Final response with the success, failure or cancel code left by the
                        // loop.
                        super.handleResponse(res);
                    }

                    catch (Exception ex) {
                        // An unexpected error during copying ends the job with MRET_ERR_FAIL.
                        res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                        super.handleResponse(res);
                        ex.printStackTrace();

                    }
                }
            }
            catch (Exception ex) {
                // Errors during setup, including path resolution, also end with MRET_ERR_FAIL.
                res.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                super.handleResponse(res);
                ex.printStackTrace();
            }
            finally {

                // Removes the range registered for a DownloadManager store; it also runs on early
                // returns that happened before the range was added.
                if (listener instanceof DownloadManager) {
                    RangeRegistry.getInstance().removeRange(((DownloadManager) listener).getType(), (short)jobId, this.hasSubTaskId ? subJobId : 0);
                }

                // The archive stream is closed first, then the entry stream it supplied; close
                // errors on the remaining streams and channels are ignored.
                if (archiveStream != null) {
                    archiveStream.close();
                }

                if (srcStream != null) {
                    try {
                        srcStream.close();
                    }
                    catch (Exception ignored) {
                    }
                }

                if (destStream != null) {
                    try {
                        destStream.close();
                    }
                    catch (Exception ignored) {
                    }
                }

                if (os != null) {
                    try {
                        os.close();
                    }
                    catch (Exception ignored) {
                    }

                }

                if (destChannel != null) {
                    try {
                        destChannel.close();
                    }
                    catch (Exception ignored) {
                    }
                }
                if (sourceChannel != null) {
                    try {
                        sourceChannel.close();
                    }
                    catch (Exception ignored) {
                    }
                }

            }
        }

    }

    /**
     * Takes effect only for a copy onto an existing file without overwrite or resume.
     */
    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    /**
     * Same pattern as the progress callbacks: true while the job may continue, false after
     * recording MRET_ERR_CANCELED in result.
     */
    @Override
    public boolean isFinished() {
        boolean result = false;

        if (shouldAbort(this.taskId, this.hasSubTaskId ? this.subTaskId : 0, this.resume)) {
            this.result = ResultCode.MRET_ERR_CANCELED;
        }
        else {
            result = true;
        }

        return result;
    }

}
