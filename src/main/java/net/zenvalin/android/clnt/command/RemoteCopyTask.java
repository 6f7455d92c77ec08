/*
 * Runs a copy or move of a file on the remote side over a FileTransferChannel and tracks it as a
 * local job in DownloadManager. run sends a cp/mv request built by buildCommand, resending and
 * reconnecting through the Connector on failures, then saves the reply either as a WaitSendInfo
 * record under a short job id or as a MessageInfo under a main and sub job id. If the server
 * reports the job as still running, the task switches to the WAIT phase and polls with getjob,
 * switching to CANCEL and sending canceljob once shouldAbort turns true. The state field drives
 * both the text buildCommand produces and the reply type createResponse builds, so it must be set
 * before each exchange. The setters must be called before run, which reads ids and flags only from
 * the fields.
 */
package net.zenvalin.android.clnt.command;

import android.text.TextUtils;

import java.io.File;

import app.net.util.NetUtil;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.RangeRegistry;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.response.FileOperationResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.response.TransferStatusResponse;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

/**
 * SocketCommand carries each exchange through run, getResponse, sendAndReceive and handleResponse;
 * this class varies what is sent and parsed by overriding buildCommand and createResponse per
 * phase.
 */
public class RemoteCopyTask extends SocketCommand {
    /**
     * True sends cp and stores CommandType.CP; false sends mv and CommandType.MV.
     */
    private boolean copy;
    /**
     * Local job id: a WaitSendInfo slot when largeFile is false, the main id of a MessageInfo when
     * true. Zero or less makes run allocate a slot in the short case and skip storing in the large
     * case.
     */
    private int jobId;
    /**
     * Sub id under jobId, read only while largeFile is true; zero or less makes run allocate one
     * with allocateLongIndex.
     */
    private int jobIdAlt;
    /**
     * Lets shouldAbort go on to check the short-id flag even when a long id is given.
     */
    private boolean keepGoing;
    /**
     * Handed to Connector.connect on every reconnect attempt.
     */
    private CancelCallback callback;
    private boolean largeFile;
    private boolean mkdirs;
    /**
     * Job id returned by the server for the request; nonzero enables the getjob and canceljob
     * lines and is stored as the record's priority or the info's code.
     */
    private int pendingJobId;
    private boolean permMobile;
    /**
     * pollInterval and pollMax are the two numbers sent in each getjob request; run sets them from
     * the total size after the first successful status.
     */
    private long pollInterval;
    private int pollMax;
    /**
     * Sent in the request as progress followed by cur:total.
     */
    private int progressCur;
    private int progressTotal;
    private boolean rename;
    private boolean retryContinue;
    private boolean retryEnabled;
    /**
     * Current phase of the exchange, starting at REQUEST.
     */
    private RequestPhase state;
    /**
     * waitId, waitSub and waitTime are sent only when waitId is above zero.
     */
    private int waitId;
    private int waitSub;
    private long waitTime;
    /**
     * When null, communication errors are not retried by reconnecting, in either the request or
     * the polling loop.
     */
    private Connector handler;
    private String srcName;
    private String srcDir;
    private String dstName;
    private String dstDir;
    private boolean encrypt;
    private boolean overwrite;
    /**
     * The field defaults are assigned first and then overwritten by the arguments; the four path
     * strings pass through TextUtil.nonNullOrDefault with an empty default.
     */
    public RemoteCopyTask(final FileTransferChannel channel, final String srcName, final String srcDir, final String dstName, final String dstDir, final boolean copy, final int progressCur, final int progressTotal) {
        super(channel);
        this.srcName = "";
        this.srcDir = "";
        this.dstName = "";
        this.dstDir = "";
        this.encrypt = false;
        this.overwrite = false;
        this.mkdirs = false;
        this.rename = false;
        this.copy = true;
        this.keepGoing = false;
        this.progressCur = 0;
        this.progressTotal = 0;
        this.state = RequestPhase.REQUEST;
        this.jobId = 0;
        this.jobIdAlt = 0;
        this.waitId = 0;
        this.waitSub = 0;
        this.waitTime = 0L;
        this.pendingJobId = 0;
        this.largeFile = false;
        this.retryEnabled = false;
        this.retryContinue = false;
        this.permMobile = false;
        this.pollInterval = 1000L;
        this.pollMax = 3000;
        this.handler = null;
        this.callback = new FileTransferCancelCallback(this);
        this.srcName = TextUtil.nonNullOrDefault(srcName, "", true);
        this.srcDir = TextUtil.nonNullOrDefault(srcDir, "", true);
        this.dstName = TextUtil.nonNullOrDefault(dstName, "", true);
        this.dstDir = TextUtil.nonNullOrDefault(dstDir, "", true);
        this.copy = copy;
        this.progressCur = progressCur;
        this.progressTotal = progressTotal;
        // Calls the base version directly because this class overrides setVerifyReply to set the
        // encrypt flag, so this line leaves encrypt false.
        super.setVerifyReply(true);
    }
    
    /**
     * Reached through dispatch from the base class; run calls super.handleResponse directly, which
     * skips this override, so the reports run makes keep the listener attached.
     */
    @Override
    protected ResultCode handleResponse(final NameFilter reply) {
        ResultCode retValue = ResultCode.MRET_SUCCESS;
        // The listener is detached so that the base class does not notify it
        final ResultListener listener = this.listener;
        this.listener = null;
        retValue = super.handleResponse(reply);
        // Puts the listener back so later reports still reach it.
        this.listener = listener;
        return retValue;
    }
    
    @Override
    public String buildCommand() {
        // A WAIT or CANCEL phase with pendingJobId of zero, or any other state, produces an empty
        // string.
        final StringBuffer sb = new StringBuffer();
        if (RequestPhase.REQUEST == this.state) {
            // First line is the verb, then one line each for source and destination, each holding
            // a directory and a name separated by a tab.
            sb.append(this.copy ? "cp\n" : "mv\n");
            sb.append(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(this.srcDir))).append("\t");
            sb.append(TextUtil.nonNullOrDefault(TextUtil.escapeControlChars(this.srcName), "", true));
            sb.append("\n");
            sb.append(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(this.dstDir))).append("\t");
            sb.append(TextUtil.nonNullOrDefault(TextUtil.escapeControlChars(this.dstName), "", true));
            sb.append("\n");
            // progressCur 2 and progressTotal 5 give progress, a tab and 2:5; each optional flag
            // below adds its own line after it.
            sb.append("progress\t").append(String.format("%d:%d", this.progressCur, this.progressTotal));
            if (this.encrypt) {
                sb.append("\n").append("enc");
            }
            if (this.overwrite) {
                sb.append("\n").append("overwrite");
            }
            if (this.mkdirs) {
                sb.append("\n").append("mkdirs");
            }
            if (this.rename) {
                sb.append("\n").append("rename");
            }
            if (this.permMobile) {
                sb.append("\n").append("permmobile");
            }
            // waitId 7, waitSub 1 and waitTime 300 add the line waitid, a tab and 7:1:300.
            if (this.waitId > 0) {
                sb.append("\n").append("waitid").append("\t");
                sb.append(String.valueOf(this.waitId)).append(":").append(String.valueOf(this.waitSub)).append(":").append(String.valueOf(this.waitTime));
            }
            if (this.retryEnabled) {
                int prevAttempts = 0;
                // The labeled block picks prevAttempts from the stored job: getPriority of the
                // WaitSendInfo for a short id, getCode of the MessageInfo for a main and sub id.
                // Those are the fields run fills from pendingJobId, so the number sent is the
                // server job id saved by an earlier run; a missing id or failed load leaves zero.
                lookup: {
                    if (!this.largeFile) {
                        if (this.jobId > 0) {
                            final WaitSendInfo recordTmp = DownloadManager.getInstance().newRecord();
                            if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short)this.jobId, recordTmp)) {
                                prevAttempts = recordTmp.getPriority();
                                break lookup;
                            }
                        }
                        prevAttempts = 0;
                    }
                    else {
                        if (this.jobIdAlt > 0) {
                            final MessageInfo longInfo = DownloadManager.getInstance().newInfo();
                            if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadInfo(this.jobId, this.jobIdAlt, longInfo)) {
                                prevAttempts = longInfo.getCode();
                                break lookup;
                            }
                        }
                        prevAttempts = 0;
                    }
                }
                // Zero sends no retry line; a value of 4 gives retry:continue:4 with retryContinue
                // and retry:4 without it.
                if (prevAttempts > 0) {
                    sb.append("\n").append("retry:");
                    if (this.retryContinue) {
                        sb.append("continue:");
                    }
                    sb.append(String.valueOf(prevAttempts));
                }
            }
            // fastresult closes every REQUEST command, after all optional lines.
            sb.append("\n").append("fastresult");
        }
        else if (RequestPhase.WAIT == this.state) {
            if (this.pendingJobId > 0) {
                // With pendingJobId 12, pollInterval 1 and pollMax 3000 this gives getjob, 12,
                // statusonly and 1 tab 3000 on four lines, which is the first poll run sends.
                sb.append("getjob\n").append(this.pendingJobId).append("\n").append("statusonly").append("\n");
                sb.append(String.valueOf(this.pollInterval)).append("\t").append(String.valueOf(this.pollMax)).append("\n");
            }
        }
        else if (RequestPhase.CANCEL == this.state && this.pendingJobId > 0) {
            // Asks the server to stop the job it returned for the request.
            sb.append("canceljob\n").append(this.pendingJobId).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Selects the short-record path; jobIdAlt keeps its value but is read only while largeFile is
     * true.
     */
    public void setJobId(final int jobId) {
        this.largeFile = false;
        this.jobId = jobId;
    }
    
    /**
     * Selects the MessageInfo path used by run, shouldAbort and the retry lookup in buildCommand.
     */
    public void setSecondaryJob(final int mainJobId, final int subJobId) {
        this.largeFile = true;
        this.jobId = mainJobId;
        this.jobIdAlt = subJobId;
    }
    
    public void setWaitInfo(final int waitId, final int waitSub, final long waitTime) {
        this.waitId = waitId;
        this.waitSub = waitSub;
        this.waitTime = waitTime;
    }
    
    public void setHandler(final Connector handler) {
        this.handler = handler;
    }
    
    public void setKeepGoing(final boolean keepGoing) {
        this.keepGoing = keepGoing;
    }
    
    /**
     * retryContinue is forced false when retries are off; it decides whether run keeps a stored
     * done offset or resets it to zero.
     */
    public void setRetry(final boolean retryEnabled, final boolean retryContinue) {
        this.retryEnabled = retryEnabled;
        this.retryContinue = (retryEnabled && retryContinue);
    }
    
    /**
     * Returns true at once when the base reports isCancelled2. With a long id above zero, a set
     * long flag cancels and, unless keepGoing is set, a clear one returns false without reading
     * the short flag. Otherwise the result is true only when shortId is above zero and its short
     * flag is set. Example: longId 3 with its flag clear and keepGoing true falls through, so
     * shortId 5 with its flag set returns true.
     */
    public boolean shouldAbort(final int shortId, final int longId, final boolean retryMode) {
        boolean shouldCancel = true;
        if (!super.isCancelled2()) {
            if (longId > 0) {
                if (DownloadManager.getInstance().isLongFlagSet(shortId, longId)) {
                    return shouldCancel;
                }
                if (!this.keepGoing) {
                    return false;
                }
            }
            if (shortId <= 0 || !DownloadManager.getInstance().isShortFlagSet((short)shortId)) {
                shouldCancel = false;
            }
        }
        return shouldCancel;
    }
    
    public void setPermMobile(final boolean permMobile) {
        this.permMobile = permMobile;
    }
    
    /**
     * Overridden to set the encrypt flag, which adds the enc line to the request and is stored
     * with setEncrypt on the TransferCommand.
     */
    @Override
    public void setVerifyReply(final boolean conf) {
        this.encrypt = conf;
    }
    
    /**
     * Early failures report before anything is stored: a cancel flag set before start gives
     * MRET_ERR_CANCELED, and a failed or null connection gives MRET_ERR_COMMUNICATION, each
     * carrying jobIdAlt as job id in large-file mode and jobId otherwise.
     */
    @Override
    public void run() {
        final ResultHolder resultHolder = new ResultHolder();
        int subJobId = 0;
        int mainJobId = 0;
        if (this.jobId > 0 && this.shouldAbort(this.jobId, this.largeFile ? this.jobIdAlt : 0, this.retryEnabled)) {
            final TransferStatusResponse errRes = (TransferStatusResponse) this.createResponse();
            errRes.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
            errRes.setJobId(this.largeFile ? this.jobIdAlt : this.jobId);
            super.handleResponse(errRes);
            return;
        }
        // createResponse builds its reply type from state, so state is set to REQUEST before the
        // first exchange.
        this.state = RequestPhase.REQUEST;
        final FileTransferChannel channel = this.openConnection(resultHolder);
        if (ResultCode.MRET_SUCCESS != resultHolder.returnCode) {
            final TransferStatusResponse errRes2 = (TransferStatusResponse) this.createResponse();
            errRes2.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
            errRes2.setJobId(this.largeFile ? this.jobIdAlt : this.jobId);
            super.handleResponse(errRes2);
            return;
        }
        // Saved so the longer request timeouts set below can be undone after the request loop and
        // in the catch.
        final int timeoutConnect = super.getConnectTimeout();
        final int readTimeout = super.getReadTimeout();
        try {
            if (channel == null) {
                final TransferStatusResponse errRes3 = (TransferStatusResponse) this.createResponse();
                errRes3.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                errRes3.setJobId(this.largeFile ? this.jobIdAlt : this.jobId);
                super.handleResponse(errRes3);
                return;
            }
            int tries = 0;
            // Raised for the request exchange only; restored right after the loop.
            super.setTimeouts(50000, 60000);
            TransferStatusResponse statusTmp;
            // Sends the copy/move request, reconnecting and retrying on failures
            while (true) {
                super.run();
                this.socket = channel;
                statusTmp = (TransferStatusResponse) super.getResponse();
                // A successful reply flagged isNext is followed by one more read through
                // sendAndReceive; if that second reply has no job id, the id from the first one is
                // copied in.
                if (ResultCode.MRET_SUCCESS.getCode() == statusTmp.getResCode() && statusTmp.isNext()) {
                    final int sentJobId = statusTmp.getJobId();
                    super.sendAndReceive(false, true);
                    this.socket = channel;
                    statusTmp = (TransferStatusResponse) super.getResponse();
                    if (statusTmp != null && statusTmp.getJobId() == 0) {
                        statusTmp.setJobId(sentJobId);
                    }
                }
                this.pendingJobId = statusTmp.getJobId();
                mainJobId = this.jobId;
                // Success without isFinish means the job is still running, so the code becomes
                // MRET_PENDING and the loop ends to start polling. Any nonzero job id also ends
                // the loop, whatever the code.
                if (ResultCode.MRET_SUCCESS.getCode() == statusTmp.getResCode() && !statusTmp.isFinish()) {
                    statusTmp.setResCode(ResultCode.MRET_PENDING.getCode());
                    break;
                }
                if (this.pendingJobId != 0) {
                    break;
                }
                // Only communication errors with a Connector reconnect; any other code ends the
                // loop except MRET_ERR_FAIL, which is resent. The tries counter is shared: failed
                // reconnects add to it and each pass adds one at the bottom, so with MRET_ERR_FAIL
                // every time the request is sent six times before giving up.
                if (this.handler != null && statusTmp.getResCode() == ResultCode.MRET_ERR_COMMUNICATION.getCode()) {
                    ResultCode retryResult = ResultCode.MRET_SUCCESS;
                    while (true) {
                        // Reconnects until one succeeds or is canceled, pausing 2 s after each
                        // other failure, and stops once tries reaches 3; a canceled reconnect ends
                        // the whole request loop.
                        if (tries < 3) {
                            retryResult = this.handler.connect(channel, this.callback);
                            if (ResultCode.MRET_SUCCESS != retryResult && ResultCode.MRET_ERR_CANCELED != retryResult) {
                                try {
                                    ++tries;
                                    Thread.sleep(2000L);
                                }
                                catch (Exception ex) {}
                                continue;
                            }
                        }
                        break;
                    }
                    if (ResultCode.MRET_ERR_CANCELED == retryResult) {
                        break;
                    }
                }
                else if (statusTmp.getResCode() != ResultCode.MRET_ERR_FAIL.getCode()) {
                    break;
                }
                if (tries++ >= 5) {
                    break;
                }
            }
            super.setTimeouts(timeoutConnect, readTimeout);
            // Stores the outcome of the request in the local job records
            if (this.largeFile) {
                // Large-file results are stored only under an existing main id; with none, nothing
                // is saved and the reply keeps the server's job id.
                if (mainJobId > 0) {
                    subJobId = this.jobIdAlt;
                    final MessageInfo currentInfo = DownloadManager.getInstance().newInfo();
                    if (subJobId <= 0) {
                        // A missing sub id is allocated, and the info then starts from newInfo
                        // instead of a loaded entry.
                        subJobId = DownloadManager.getInstance().allocateLongIndex(mainJobId);
                    }
                    else if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadInfo(mainJobId, subJobId, currentInfo) && (ResultCode.MRET_SUCCESS.getCode() == statusTmp.getResCode() || ResultCode.MRET_PENDING.getCode() == statusTmp.getResCode())) {
                        // The reply's name replaces only the file part of the stored name, keeping
                        // everything up to and including the last separator: a stored
                        // /data/out/a.txt with reply name a1.txt becomes /data/out/a1.txt. Without
                        // a separator the reply name is used as is.
                        final String name = currentInfo.getName();
                        final int lpos = name.lastIndexOf(File.separatorChar);
                        String fileNm = null;
                        if (lpos < 0) {
                            fileNm = statusTmp.getName();
                        }
                        else {
                            fileNm = String.valueOf(name.substring(0, lpos + 1)) + statusTmp.getName();
                        }
                        // An empty result is only logged, leaving the stored name unchanged.
                        if (!fileNm.isEmpty()) {
                            currentInfo.setName(fileNm);
                        }
                        else {
                            IoUtils.reportMessage(">>>>>>>>>>>>>>>FileTransferTask setDstFieNm is Empty()....");
                        }
                    }
                    if (subJobId > 0) {
                        currentInfo.setPageCount(subJobId);
                        // Without retryContinue the done count restarts at zero; a done count
                        // above zero in the reply still overrides it.
                        if (!this.retryContinue) {
                            currentInfo.setSecondPacked(0L);
                        }
                        if (statusTmp.getDone() > 0L) {
                            currentInfo.setSecondPacked(statusTmp.getDone());
                        }
                        // The stored total is offset plus size from the reply, so offset 0 and
                        // size 4096 store 4096.
                        currentInfo.setFirstPacked(statusTmp.getOffset() + statusTmp.getSize());
                        currentInfo.setReady(false);
                        if (this.pendingJobId > 0) {
                            currentInfo.setCode(this.pendingJobId);
                        }
                        // A stored server job id turns a communication error into MRET_ERR_PENDING
                        // in both the reply and the stored status; any other code is stored as
                        // reported.
                        if (currentInfo.getCode() > 0 && ResultCode.MRET_ERR_COMMUNICATION.getCode() == statusTmp.getResCode()) {
                            statusTmp.setResCode(ResultCode.MRET_ERR_PENDING.getCode());
                            currentInfo.setStatus(ResultCode.MRET_ERR_PENDING);
                        }
                        else {
                            currentInfo.setStatus(ResultCode.fromCode(statusTmp.getResCode()));
                        }
                        DownloadManager.getInstance().saveInfo((short)mainJobId, currentInfo, false);
                        // From here on the reply carries the local sub id instead of the server's
                        // job id.
                        statusTmp.setJobId(subJobId);
                    }
                }
            }
            else {
                final WaitSendInfo currentRec = DownloadManager.getInstance().newRecord();
                // A missing short id gets a newly allocated slot; an existing one loads its record
                // without checking the result, so a failed load leaves the empty record from
                // newRecord.
                if (mainJobId <= 0) {
                    mainJobId = DownloadManager.getInstance().allocateSlot();
                }
                else {
                    final ResultCode lastResult = ResultCode.MRET_SUCCESS;
                    DownloadManager.getInstance().loadRecord((short)mainJobId, currentRec);
                }
                // Allocation can return zero or less, in which case nothing is stored and the
                // reply's job id becomes 0.
                if (mainJobId > 0) {
                    final TransferCommand cmd = new TransferCommand();
                    // A stored record holds the command text written by an earlier run; it is
                    // parsed back and, on success or pending, only its target file name is
                    // replaced as in the large-file branch. A new record is filled from the
                    // constructor's paths instead.
                    if (!TextUtils.isEmpty(currentRec.getFileName())) {
                        cmd.parseLine(currentRec.getFileName());
                        if (ResultCode.MRET_SUCCESS.getCode() == statusTmp.getResCode() || ResultCode.MRET_PENDING.getCode() == statusTmp.getResCode()) {
                            final String name2 = cmd.getTargetPathName();
                            final int lpos2 = name2.lastIndexOf(File.separatorChar);
                            String fileNm2 = null;
                            if (lpos2 < 0) {
                                fileNm2 = statusTmp.getName();
                            }
                            else {
                                fileNm2 = String.valueOf(name2.substring(0, lpos2 + 1)) + statusTmp.getName();
                            }
                            cmd.setTargetPath(fileNm2);
                        }
                    }
                    else {
                        cmd.setTargetPath(this.dstDir);
                        cmd.setPath(this.srcDir);
                        cmd.setLabel(this.srcName);
                        cmd.setTarget(this.dstName);
                    }
                    // Type and the encrypt, overwrite and mkdirs flags are written on every run;
                    // the rename flag is sent in the request but not stored in the command.
                    cmd.setType(this.copy ? CommandType.CP : CommandType.MV);
                    cmd.setEncrypt(this.encrypt);
                    cmd.setOverwrite(this.overwrite);
                    cmd.setMkdirs(this.mkdirs);
                    // This text is what a later run parses back with parseLine.
                    currentRec.setFileName(cmd.toString());
                    currentRec.setFileId((short)mainJobId);
                    if (!this.retryContinue) {
                        currentRec.setOffset(0L);
                    }
                    if (statusTmp.getDone() > 0L) {
                        currentRec.setOffset(statusTmp.getDone());
                    }
                    currentRec.setFileSize(statusTmp.getOffset() + statusTmp.getSize());
                    currentRec.setPaused(false);
                    if (this.pendingJobId > 0) {
                        currentRec.setPriority(this.pendingJobId);
                    }
                    // MRET_ERR_EXIST_ALREADY is stored as MRET_PENDING while the reply keeps its
                    // own code, so the check after the report still ends the task.
                    if (statusTmp.getResCode() == ResultCode.MRET_ERR_EXIST_ALREADY.getCode()) {
                        currentRec.setLastResult(ResultCode.MRET_PENDING);
                    }
                    else if (currentRec.getPriority() > 0 && ResultCode.MRET_ERR_COMMUNICATION.getCode() == statusTmp.getResCode()) {
                        statusTmp.setResCode(ResultCode.MRET_ERR_PENDING.getCode());
                        currentRec.setLastResult(ResultCode.MRET_ERR_PENDING);
                    }
                    else {
                        currentRec.setLastResult(ResultCode.fromCode(statusTmp.getResCode()));
                    }
                    DownloadManager.getInstance().saveRecord(currentRec);
                    statusTmp.setJobId(mainJobId);
                    subJobId = 0;
                }
                else {
                    statusTmp.setJobId(0);
                }
            }
            // First report: the request outcome with the local job id. Codes other than success
            // and pending end the task here, as does a finished job; the finally block still runs
            // for these returns.
            super.handleResponse(statusTmp);
            if (ResultCode.MRET_SUCCESS.getCode() != statusTmp.getResCode() && ResultCode.MRET_PENDING.getCode() != statusTmp.getResCode()) {
                return;
            }
            if (statusTmp.isFinish()) {
                return;
            }
            final long startTime = System.currentTimeMillis();
            long endTime = 0L;
            final WaitSendInfo rec = DownloadManager.getInstance().newRecord();
            final MessageInfo info = DownloadManager.getInstance().newInfo();
            // Set to 1 so the first getjob carries 1 and the current pollMax; both get real values
            // from the first successful status.
            this.pollInterval = 1L;
            this.state = RequestPhase.WAIT;
            // Registers the job's range while it is polled; the finally block removes it on every
            // exit from the try, including returns that happen before this line.
            RangeRegistry.getInstance().addRange(DownloadManager.getInstance().getType(), (short)mainJobId, this.largeFile ? subJobId : 0, (short)1);
            // delay stays 0 until the first successful status, so the full save and band choice
            // happen once; idleTries counts consecutive failed replies plus failed reconnects.
            int delay = 0;
            int idleTries = 0;
            // Polls the job status until it ends, fails or gets canceled
            while (true) {
                // Each WAIT pass reloads the stored entry so the saves below write over its
                // current values, then sets the page count or file id back to the ids used for
                // saving.
                if (this.state == RequestPhase.WAIT) {
                    if (this.largeFile) {
                        DownloadManager.getInstance().loadInfo(mainJobId, subJobId, info);
                        info.setPageCount(subJobId);
                    }
                    else {
                        DownloadManager.getInstance().loadRecord((short)mainJobId, rec);
                        rec.setFileId((short)mainJobId);
                    }
                    super.run();
                    this.socket = channel;
                    final FileOperationResponse res = (FileOperationResponse) super.getResponse();
                    final int code = res.getResCode();
                    if (code == ResultCode.MRET_SUCCESS.getCode()) {
                        final long size = res.getTotal();
                        // The first successful status saves every field, including the total size
                        // and status, before choosing a poll band.
                        if (delay == 0) {
                            if (this.largeFile) {
                                info.setFirstPacked(size);
                                info.setSecondPacked(res.getDone());
                                info.setTotalBytes(res.getDoneByRelay());
                                info.setStatus(ResultCode.fromCode(res.getStatus()));
                                info.setSentBytes(System.currentTimeMillis() - startTime);
                                DownloadManager.getInstance().saveInfo((short)mainJobId, info, false);
                            }
                            else {
                                rec.setSentBytes(size);
                                rec.setOffset(res.getDone());
                                rec.setTimestamp(res.getDoneByRelay());
                                rec.setLastResult(ResultCode.fromCode(res.getStatus()));
                                DownloadManager.getInstance().saveRecord(rec);
                            }
                            // Larger files are polled less often
                            if (size < 1000000L) {
                                delay = 2000;
                                this.pollInterval = (int)(size >> 1);
                            }
                            else if (size < 2000000L) {
                                delay = 2000;
                                this.pollInterval = (int)(size >> 3);
                            }
                            else if (size < 5000000L) {
                                delay = 3000;
                                this.pollInterval = (int)(size >> 4);
                            }
                            else if (size < 10000000L) {
                                delay = 5000;
                                this.pollInterval = (int)(size >> 5);
                            }
                            else if (size < 30000000L) {
                                delay = 7000;
                                this.pollInterval = (int)(size >> 6);
                            }
                            else if (size < 4294967295L) {
                                delay = 20000;
                                this.pollInterval = (int)(size >> 8);
                            }
                            else {
                                delay = 40000;
                                this.pollInterval = 20000000L;
                            }
                            // pollMax becomes the band's delay and is sent with pollInterval in
                            // each later getjob; a total of 3,000,000 gives 3000 and pollInterval
                            // 3,000,000 >> 4 = 187,500, while 4294967295 or more gives 40000 and a
                            // fixed 20,000,000.
                            this.pollMax = delay;
                            // The read timeout is raised to pollMax + 5000 whenever it is not
                            // already above that, so the 20000 band sets it to 25000 ms.
                            if (this.getReadTimeout() <= this.pollMax + 5000) {
                                this.setTimeouts(this.getConnectTimeout(), this.pollMax + 5000);
                            }
                            // A status that is already final on the first successful poll is
                            // copied into the reply and ends polling.
                            if (res.getStatus() != ResultCode.MRET_PENDING.getCode()) {
                                statusTmp.setResCode(res.getStatus());
                                statusTmp.setResult(res.getResult());
                                break;
                            }
                        }
                        else {
                            // Later successes save in full only when the status is final; while
                            // still pending, only the done counts and elapsed time go through
                            // updateLongStats or updateShortStats.
                            if (res.getStatus() != ResultCode.MRET_PENDING.getCode()) {
                                if (this.largeFile) {
                                    info.setSecondPacked(res.getDone());
                                    info.setStatus(ResultCode.fromCode(res.getStatus()));
                                    info.setSentBytes(System.currentTimeMillis() - startTime);
                                    DownloadManager.getInstance().saveInfo((short)mainJobId, info, false);
                                }
                                else {
                                    rec.setOffset(res.getDone());
                                    rec.setLastResult(ResultCode.fromCode(res.getStatus()));
                                    DownloadManager.getInstance().saveRecord(rec);
                                }
                                statusTmp.setResCode(res.getStatus());
                                statusTmp.setResult(res.getResult());
                                break;
                            }
                            if (this.largeFile) {
                                info.setSecondPacked(res.getDone());
                                info.setSentBytes(System.currentTimeMillis() - startTime);
                                DownloadManager.getInstance().updateLongStats(mainJobId, info.getPageCount(), res.getDone(), res.getDoneByRelay(), false, info.getSentBytes());
                            }
                            else {
                                rec.setOffset(res.getDone());
                                rec.setLastSendTime(System.currentTimeMillis() - startTime);
                                DownloadManager.getInstance().updateShortStats(rec.getFileId(), res.getDone(), res.getDoneByRelay(), 0, 0, false, rec.getLastSendTime());
                            }
                        }
                        endTime = 0L == endTime ? NetUtil.currentMillis() : endTime;
                        // A successful reply clears the failure count, so only an unbroken run of
                        // failures ends polling.
                        idleTries = 0;
                    }
                    else {
                        boolean failed = false;
                        // With no reconnects, five failed replies raise idleTries to 5 and the
                        // sixth ends polling. For MRET_ERR_FAIL or MRET_ERR_COMMUNICATION with a
                        // Connector, reconnects come first, 1 s apart, each failure adding to
                        // idleTries until it has passed 5; a successful reconnect sends the next
                        // poll.
                        if (idleTries >= 5) {
                            failed = true;
                        }
                        else {
                            if ((code == ResultCode.MRET_ERR_FAIL.getCode() || code == ResultCode.MRET_ERR_COMMUNICATION.getCode()) && this.handler != null) {
                                failed = true;
                                while (true) {
                                    if (ResultCode.MRET_SUCCESS == this.handler.connect(channel, this.callback)) {
                                        failed = false;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(1000L);
                                    }
                                    catch (Exception ex) {}
                                    if (idleTries++ >= 5) {
                                        break;
                                    }
                                }
                            }
                            ++idleTries;
                        }
                        // Giving up marks both the stored entry and the reply MRET_ERR_PENDING,
                        // with result text naming the failed status update.
                        if (failed) {
                            if (this.largeFile) {
                                info.setStatus(ResultCode.MRET_ERR_PENDING);
                                DownloadManager.getInstance().saveInfo((short)mainJobId, info, false);
                            }
                            else {
                                rec.setLastResult(ResultCode.MRET_ERR_PENDING);
                                DownloadManager.getInstance().saveRecord(rec);
                            }
                            statusTmp.setResCode(ResultCode.MRET_ERR_PENDING.getCode());
                            statusTmp.setResult("fail to update status");
                            break;
                        }
                    }
                    // Checked only after a poll that did not end the loop, so a job already
                    // reported final is not canceled; a true result sends canceljob next with a
                    // fresh failure count.
                    if (this.shouldAbort(mainJobId, this.largeFile ? subJobId : 0, this.retryEnabled)) {
                        this.state = RequestPhase.CANCEL;
                        idleTries = 0;
                    }
                    try {
                        // Only a 20 ms pause separates WAIT polls on the client side.
                        Thread.sleep(20L);
                    }
                    catch (Exception ex) {}
                }
                else if (this.state == RequestPhase.CANCEL) {
                    // Before each canceljob the entry is reloaded and its ids reset the same way
                    // as in the WAIT phase.
                    if (this.largeFile) {
                        DownloadManager.getInstance().loadInfo(mainJobId, subJobId, info);
                        info.setPageCount(subJobId);
                    }
                    else {
                        DownloadManager.getInstance().loadRecord((short)mainJobId, rec);
                        rec.setFileId((short)mainJobId);
                    }
                    super.run();
                    this.socket = channel;
                    final BaseResponse cancelRes = (BaseResponse) super.getResponse();
                    final int code = cancelRes.getResCode();
                    // A successful cancel stores and reports MRET_ERR_CANCELED with result
                    // canceled.
                    if (ResultCode.MRET_SUCCESS.getCode() == code) {
                        if (this.largeFile) {
                            info.setStatus(ResultCode.MRET_ERR_CANCELED);
                            DownloadManager.getInstance().saveInfo((short)mainJobId, info, false);
                        }
                        else {
                            rec.setLastResult(ResultCode.MRET_ERR_CANCELED);
                            DownloadManager.getInstance().saveRecord(rec);
                        }
                        statusTmp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                        statusTmp.setResult("canceled");
                        break;
                    }
                    if (ResultCode.MRET_ERR_DONE_ALREADY.getCode() == cancelRes.getResCode()) {
                        // The job has already ended, so go back to reading its status
                        this.state = RequestPhase.WAIT;
                    }
                    else {
                        // Failure counting and reconnects work as in the WAIT phase, but giving up
                        // here reports MRET_ERR_PENDING without saving the stored entry.
                        boolean failed = false;
                        if (idleTries >= 5) {
                            failed = true;
                        }
                        else {
                            if ((code == ResultCode.MRET_ERR_FAIL.getCode() || code == ResultCode.MRET_ERR_COMMUNICATION.getCode()) && this.handler != null) {
                                failed = true;
                                while (true) {
                                    if (ResultCode.MRET_SUCCESS == this.handler.connect(channel, this.callback)) {
                                        failed = false;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(1000L);
                                    }
                                    catch (Exception ex) {}
                                    if (idleTries++ >= 5) {
                                        break;
                                    }
                                }
                            }
                            ++idleTries;
                        }
                        if (failed) {
                            statusTmp.setResCode(ResultCode.MRET_ERR_PENDING.getCode());
                            statusTmp.setResult("failt to canceled");
                            break;
                        }
                    }
                    try {
                        // Cancel attempts, and the return to WAIT after MRET_ERR_DONE_ALREADY, are
                        // spaced 1 s apart.
                        Thread.sleep(1000L);
                    }
                    catch (Exception ex) {}
                }
                else {
                    break;
                }
            }
            // Second report: the final code and result from the last status, cancel or failure,
            // with the job id set during the store phase.
            super.handleResponse(statusTmp);
        }
        catch (Exception ex) {
            // Any exception restores the timeouts and sets state back to REQUEST, which
            // createResponse needs to build the TransferStatusResponse cast below; the reply
            // carries MRET_ERR_FAIL.
            ex.printStackTrace();
            super.setTimeouts(timeoutConnect, readTimeout);
            this.state = RequestPhase.REQUEST;
            final TransferStatusResponse errRes4 = (TransferStatusResponse) this.createResponse();
            errRes4.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            errRes4.setJobId(this.largeFile ? this.jobIdAlt : this.jobId);
            super.handleResponse(errRes4);
        }
        finally {
            // Runs on every exit from the try; the channel gets a 70000 TTL before it is handed
            // back through releaseConnection.
            RangeRegistry.getInstance().removeRange(DownloadManager.getInstance().getType(), (short)mainJobId, this.largeFile ? subJobId : 0);
            if (channel != null) {
                channel.setTtl(70000);
            }
            this.releaseConnection(channel);
        }
    }
    
    /**
     * Adds the overwrite line to the request and is stored on the command by run.
     */
    public void setOverwrite(final boolean conf) {
        this.overwrite = conf;
    }
    
    /**
     * Adds the mkdirs line to the request and is stored on the command by run.
     */
    public void setMkdirs(final boolean conf) {
        this.mkdirs = conf;
    }
    
    /**
     * Only adds the rename line to the request; run does not store it in the command.
     */
    public void setRename(final boolean conf) {
        this.rename = conf;
    }
    
    /**
     * Reply type follows state: TransferStatusResponse for REQUEST, FileOperationResponse for WAIT
     * and ValueResponse for CANCEL, matching the casts in run; any other state yields null.
     */
    @Override
    protected BaseResponse createResponse() {
        BaseResponse response = null;
        if (RequestPhase.REQUEST == this.state) {
            response = new net.zenvalin.android.response.TransferStatusResponse();
        }
        else if (RequestPhase.WAIT == this.state) {
            response = new FileOperationResponse();
        }
        else if (RequestPhase.CANCEL == this.state) {
            response = new ValueResponse();
        }
        return response;
    }
}
