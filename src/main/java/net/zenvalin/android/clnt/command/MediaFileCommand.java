/*
 * Asks the device to make a media file from a path with "mkfile" and, for streaming requests,
 * follows the device job until it finishes or is canceled. The state field decides what
 * buildCommand sends and what createResponse builds, so run sets it before each super.run():
 * REQUEST for mkfile, WAIT for "getjob" polls and CANCEL for "canceljob". The device job number
 * from the mkfile reply is kept in jobId for the later requests. Progress is stored in a
 * DownloadManager record under fileId and reported to listeners through the base handleResponse.
 * parseStreamSpec reads the stream spec string, and buildStreamSpec writes it back in the same
 * field order.
 */
package net.zenvalin.android.clnt.command;

import static app.archive.TextUtil.escapeControlChars;
import static app.archive.TextUtil.nonNullOrDefault;
import static app.archive.TextUtil.toUnixSeparators;

import android.text.TextUtils;

import app.net.util.NetUtil;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.RangeRegistry;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.response.FileOperationResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.store.WaitSendInfo;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/**
 * create media file from a file, which is used for streaming.
 *
 */
public class MediaFileCommand extends  SocketCommand
{
    private String path = "";
    private boolean video = true;
    private boolean lowQuality = false;
    private boolean mediumQuality = false;
    private boolean highQuality = false;
    private String  videoCodec = "h264";
    private String  audioCodec = "aac";
    private String  container = "mp4";
    private String  streamId = "";
    private String  streamKey = "";

    private boolean overwrite = false;
    /**
     * When false, run sends one mkfile and delivers its reply. It becomes true only through the
     * second constructor or through a spec that starts with "streaming:".
     */
    private boolean streaming = false;
    /** false asks the device to remove the source file once the media file is made ("rmsrc") */
    private boolean keepSource = true;
    /**
     * Read by buildCommand and createResponse; run resets it to REQUEST on entry.
     */
    private RequestState state = RequestState.REQUEST;

    /**
     * Device job number taken from the mkfile reply. getjob and canceljob are written only when it
     * is above zero; otherwise buildCommand returns an empty string.
     */
    private int     jobId = 0;
    /**
     * Caller's DownloadManager slot id; zero makes run allocate a new slot for a streaming job.
     */
    private int     requestId = 0;
    /**
     * pollInterval and timeout go into each getjob line as "pollInterval<TAB>timeout", and run
     * rewrites them from the reported progress.
     */
    private int     pollInterval = 3;
    private int     timeout = 30000;

    // constructor
    public MediaFileCommand(FileTransferChannel connection, String path, boolean ov, String streamSpec)
    {
        super(connection);
        this.path = nonNullOrDefault(path, "", true);
        overwrite = ov;
        // A spec without the "streaming:" prefix leaves streaming false and the stream fields at
        // their defaults.
        parseStreamSpec(streamSpec);
    }

    public MediaFileCommand(FileTransferChannel connection, String path,
                            boolean ov, boolean video, boolean low, boolean medium, boolean high,
                            String videoCodec, String audioCodec, String container,
                            String streamId, String streamKey)
    {
        super(connection);
        this.path = nonNullOrDefault(path, "", true);
        this.overwrite = ov;
        this.video = video;
        this.lowQuality = low;
        this.mediumQuality = medium;
        this.highQuality = high;
        // Empty codec or container strings keep the defaults. With video false and no container,
        // the container becomes "mp3", so an audio-only call with all three empty ends up with
        // h264, aac and mp3.
        if (!videoCodec.isEmpty()) {
            this.videoCodec = videoCodec;
        }
        if (!audioCodec.isEmpty()) {
            this.audioCodec = audioCodec;
        }
        if (!container.isEmpty()) {
            this.container = container;
        } else if (!video){
            this.container = "mp3";
        }

        this.streamId = streamId;
        this.streamKey = streamKey;
        // This constructor always turns on streaming mode, so run polls the job after mkfile.
        this.streaming = true;
        setVerifyReply(true);
    }

    // the listener is detached while the base class handles the response
    @Override
    protected ResultCode handleResponse(NameFilter res)
    {
        // Only calls made through this override are affected. run always calls
        // super.handleResponse directly, so its results still reach the listener. Anything routed
        // here is handled by the base class with listener set to null, and the listener is put
        // back afterwards.
        ResultCode ret = ResultCode.MRET_SUCCESS;
        ResultListener listener = this.listener;
        this.listener = null;
        ret = super.handleResponse(res);
        this.listener = listener;
        return ret;
    }

    @Override
    public String buildCommand()
    {
        StringBuffer command = new StringBuffer();
        // In REQUEST state the path comes first, then the optional "overwrite" and "rmsrc" flags
        // and the stream spec, each on its own line. For path "/v/a.mov" with overwrite set,
        // keepSource true and streaming off, the text is "mkfile\n/v/a.mov\noverwrite".
        if (RequestState.REQUEST == state) {
            command.append("mkfile\n")
                    .append(escapeControlChars(toUnixSeparators(this.path)));
            if (overwrite) {
                command.append("\noverwrite");
            }
            if (!keepSource) {
                command.append("\nrmsrc");
            }

            String stream = buildStreamSpec();
            if (!stream.isEmpty()) {
                command.append("\n").append(stream);
            }
        } else if (RequestState.WAIT == state) {
            if (this.jobId > 0) {
                command.append("getjob\n")
                        .append(this.jobId)
                        .append("\n").append("statusonly\n")
                        .append(String.valueOf(this.pollInterval)).append("\t")
                        .append(String.valueOf(this.timeout)).append("\n");
            }
        }
        else if (RequestState.CANCEL == state) {
            // For jobId 12 this sends "canceljob\n12\n".
            if (this.jobId > 0) {
                command.append("canceljob\n").append(this.jobId).append("\n");
            }
        }
        return command.toString();
    }

    /**
     * A positive id makes run check that slot's cancel flag before connecting, and makes it reuse
     * the stored record instead of allocating a new one.
     */
    public void setRequestId(int id)
    {
        this.requestId = id;
    }

    /**
     * Read only by buildCommand in REQUEST state, so it must be set before run.
     */
    public void setKeepSource(boolean keep)
    {
        this.keepSource = keep;
    }

    /**
     * The expected form is
     * "streaming:<video|audio>:<qualities>:<videoCodec>:<audioCodec>:<container>:<streamId>:<streamKey>",
     * read by position, and missing trailing fields keep their current values. For example,
     * "streaming:audio:low,high:h264:aac:mp3:s1:k1" gives video false, low and high true, medium
     * false, container "mp3", streamId "s1" and streamKey "k1". Returns true only when the prefix
     * matches.
     */
    public boolean parseStreamSpec(String streamSpec)
    {
        boolean ret = false;
        // The prefix check runs on the untrimmed string, so leading whitespace makes the whole
        // spec be ignored; trim applies only after the check passes.
        if (streamSpec.startsWith("streaming:")) {
            // String.split drops trailing empty tokens, so a spec ending in "::" yields fewer
            // tokens and the later fields keep their old values.
            String[] tokens = streamSpec.trim().split(":");
            ret = true;
            this.streaming = true;
            // Quality flags are cleared first, so only the levels listed in this spec stay set.
            this.lowQuality = false;
            this.mediumQuality = false;
            this.highQuality = false;

            if (tokens.length > 1) {
                // Any word other than "video", compared without regard to case, selects audio.
                this.video = tokens[1].compareToIgnoreCase("video") == 0;
            }

            if (tokens.length > 2) {
                // Quality names are trimmed and lowercased, and names other than low, medium and
                // high are skipped.
                String[] sizes = tokens[2].split(",");
                if (sizes != null) {
                    for (String size : sizes) {
                        if (size != null) {
                            size = size.trim().toLowerCase();
                            if ("low".equals(size)) {
                                this.lowQuality = true;
                            } else if ("medium".equals(size)) {
                                this.mediumQuality = true;
                            } else if ("high".equals(size)) {
                                this.highQuality = true;
                            }
                        }
                    }
                }
            }

            if (tokens.length > 3) {
                this.videoCodec = tokens[3];
            }

            if (tokens.length > 4) {
                this.audioCodec = tokens[4];
            }

            if (tokens.length > 5) {
                this.container = tokens[5];
            }

            if (tokens.length > 6) {
                this.streamId = tokens[6];
            }

            if (tokens.length > 7) {
                this.streamKey = tokens[7];
            }
        }
        return ret;
    }

    public boolean isCanceled(int requestId)
    {
        // Cancelled when the base task reports isCancelled2 or, for a positive id, when
        // DownloadManager has the short flag set for that id. run passes requestId before
        // connecting and fileId while polling.
        return (super.isCancelled2() ||
                (requestId > 0 &&
                    DownloadManager.getInstance().isShortFlagSet((short) requestId)));
    }

    public boolean isVideo()
    {
        return this.video;
    }

    @Override
    protected void run()
    {
        FileTransferChannel connection = null;
        ResultHolder resHolder = new ResultHolder();
        int fileId = 0;

        // A slot already flagged as cancelled gets MRET_ERR_CANCELED under requestId, and no
        // connection is opened.
        if ((this.requestId > 0) && isCanceled(this.requestId)) {
            BaseResponse res = createResponse();
            res.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
            res.setJobId(this.requestId);
            super.handleResponse(res);
            return;
        }

        // Reset so the first exchange is mkfile with a ValueResponse, even if an earlier run left
        // the state at WAIT or CANCEL.
        state = RequestState.REQUEST;

        connection = openConnection(resHolder);
        // A failed open reports MRET_ERR_COMMUNICATION and returns before the try block, so the
        // finally block and its releaseConnection do not run for it.
        if (ResultCode.MRET_SUCCESS != resHolder.returnCode) {
            BaseResponse response = createResponse();
            response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
            response.setJobId(this.requestId);
            super.handleResponse(response);
            return;
        }

        try {
            if (connection != null) {

                // Each super.run() sends the text from buildCommand and leaves the reply for
                // getResponse. socket is pointed back at this connection after every exchange.
                super.run();
                this.socket = connection;
                BaseResponse response = (BaseResponse) super.getResponse();
                // The device job id is saved in jobId before the reply's job id is replaced.
                // Listeners then see requestId, while getjob and canceljob still address the
                // device job.
                this.jobId = response.getJobId();
                response.setJobId(this.requestId);
                fileId = requestId;

                if (!this.streaming) {
                    super.handleResponse(response);
                } else {
                    // A successful mkfile only means the job has started, so it is reported as
                    // MRET_PENDING.
                    if (ResultCode.MRET_SUCCESS.getCode() == response.getResCode()) {
                        response.setResCode(ResultCode.MRET_PENDING.getCode());
                    }
                    WaitSendInfo info = DownloadManager.getInstance().newRecord();
                    // Without a caller slot, a new one is allocated; with one, its stored record
                    // is loaded into info.
                    if (fileId <= 0) {
                        fileId = DownloadManager.getInstance().allocateSlot();
                    } else {
                        DownloadManager.getInstance().loadRecord((short) fileId, info);
                    }

                    // fileId is not positive when allocation gave no slot. The reply then carries
                    // job id 0 and no record is saved.
                    if (fileId > 0) {
                        TransferCommand tcmd = new TransferCommand();
                        // A record without a file name gets a fresh MKFILE TransferCommand built
                        // from this command's path, localAddress and overwrite flag. An existing
                        // record is parsed from its stored line, and only its streaming tag and
                        // overwrite flag are refreshed. Either way, the serialized command goes
                        // back into the record's file name.
                        if (TextUtils.isEmpty(info.getFileName())) {
                            tcmd.setPath(this.path);
                            tcmd.setLabel(this.localAddress);
                            tcmd.setType(CommandType.MKFILE);
                            tcmd.setStreamingTag(this.buildStreamSpec());
                            tcmd.setOverwrite(this.overwrite);
                        } else {
                            tcmd.parseLine(info.getFileName());
                            tcmd.setStreamingTag(this.buildStreamSpec());
                            tcmd.setOverwrite(this.overwrite);
                        }
                        info.setFileName(tcmd.toString());
                        info.setFileId((short) fileId);
                        info.setPaused(false);

                        if (this.jobId > 0) {
                            // The device job id is stored in the record's priority field.
                            info.setPriority(this.jobId);
                        }
                        info.setLastResult(ResultCode.fromCode(response.getResCode()));
                        DownloadManager.getInstance().saveRecord(info);

                        response.setJobId(fileId);
                    }
                    else {
                        response.setJobId(0);
                    }

                    // Listeners get this first result, normally pending, under fileId before
                    // polling starts; a second result follows when the loop ends.
                    super.handleResponse(response);

                    // Any other code, such as a mkfile error, skips polling and remains the final
                    // result.
                    if (ResultCode.MRET_SUCCESS.getCode() == response.getResCode() ||
                        ResultCode.MRET_PENDING.getCode() == response.getResCode()) {

                    long lastTime = System.currentTimeMillis();
                    int  count = 0;
                    long lastError = 0;
                    int  interval = 0;
                    // The original read timeout is kept so the cancel step can restore it after
                    // polling has raised it.
                    int origTimeout = getReadTimeout();
                    FileOperationResponse pollRes = null;
                    boolean partDownload = false;
                    state = RequestState.WAIT;

                    // A range for fileId is registered here and removed in the finally block.
                    RangeRegistry.getInstance().addRange(DownloadManager.getInstance().getType(),
                                                         (short) fileId,
                                                         0, (short)1);
                    while (true) {
                        if (state == RequestState.WAIT) {
                            // The record is reloaded on each pass before any change is written, so
                            // each save builds on the latest stored values.
                            DownloadManager.getInstance().loadRecord((short) fileId, info);
                            info.setFileId((short) fileId);
                            super.run();
                            this.socket = connection;

                            pollRes = (FileOperationResponse) super.getResponse();
                            if (pollRes.getResCode() == ResultCode.MRET_SUCCESS.getCode()) {
                                // With no total yet, the next poll uses a short wait: pollInterval
                                // 1 and timeout 3000.
                                if (pollRes.getTotal() <= 0) {
                                    interval = 3000;
                                    this.pollInterval = 1;
                                    this.timeout = 3000;
                                } else if (pollRes.getDone() <= 20) {
                                    info.setSentBytes(pollRes.getTotal());
                                    info.setOffset(pollRes.getDone());
                                    info.setLastResult(ResultCode.fromCode(pollRes.getStatus()));
                                    DownloadManager.getInstance().saveRecord(info);
                                    interval = 10000;
                                    this.pollInterval = 3;
                                    this.timeout = 10000;
                                } else if (partDownload) {
                                    info.setOffset(pollRes.getDone());
                                    info.setLastSendTime(System.currentTimeMillis() - lastTime);
                                    DownloadManager.getInstance().updateShortStats((short) info.getFileId(),
                                                                    pollRes.getDone(),
                                                                    0, 0, 0, false, info.getLastSendTime());
                                } else {
                                    // The first time done passes 20, the full record is saved once
                                    // and the getjob settings are derived from total. Totals under
                                    // 600 use total>>7 with timeout 20000, under 1800 total>>9
                                    // with 30000, under 3600 total>>10 with 40000, and otherwise
                                    // total>>13 with 50000, with a floor of 5. For example, 500
                                    // gives 3, which is raised to 5, and 100000 gives 12 with
                                    // timeout 50000.
                                    partDownload = true;
                                    info.setSentBytes(pollRes.getTotal());
                                    info.setOffset(pollRes.getDone());
                                    info.setLastResult(ResultCode.fromCode(pollRes.getStatus()));
                                    DownloadManager.getInstance().saveRecord(info);

                                    if (pollRes.getTotal() < 600) {
                                        interval = this.pollInterval = (int) (pollRes.getTotal() >> 7);
                                        this.timeout = 20000;
                                    } else if (pollRes.getTotal() < 1800) {
                                        interval = this.pollInterval = (int) (pollRes.getTotal() >> 9);
                                        this.timeout = 30000;
                                    } else if (pollRes.getTotal() < 3600) {
                                        interval = this.pollInterval = (int) (pollRes.getTotal() >> 10);
                                        this.timeout = 40000;
                                    } else {
                                        interval = this.pollInterval = (int) (pollRes.getTotal() >> 13);
                                        this.timeout = 50000;
                                    }

                                    if (interval < 5) {
                                        interval = this.pollInterval = 5;
                                    }

                                    // The socket read timeout becomes timeout plus 20000 ms, so
                                    // 50000 gives 70000, leaving room beyond the wait sent to the
                                    // device.
                                    setTimeouts((this.getConnectTimeout()), this.timeout + 20000);
                                    interval = this.timeout;

                                    // A final status seen here ends the loop at once; the record
                                    // was already saved just above.
                                    if (pollRes.getStatus() != ResultCode.MRET_PENDING.getCode()) {
                                        response.setResCode(pollRes.getStatus());
                                        response.setResult(pollRes.getResult());
                                        break;
                                    }
                                }

                                // Any status other than pending is final: its offset, status and
                                // result are saved and copied into the response.
                                if (pollRes.getStatus() != ResultCode.MRET_PENDING.getCode()) {
                                    info.setOffset(pollRes.getDone());
                                    info.setLastResult(ResultCode.fromCode(pollRes.getStatus()));
                                    DownloadManager.getInstance().saveRecord(info);
                                    response.setResCode(pollRes.getStatus());
                                    response.setResult(pollRes.getResult());
                                    break;
                                } else {
                                    if (0 == lastError) {
                                        lastError = NetUtil.currentMillis();
                                    }
                                    // A good poll resets count, so the limit below counts only
                                    // consecutive failed polls.
                                    count = 0;
                                }
                            } else {
                                // count reaches 5 after five failed polls, so the sixth failure in
                                // a row ends the loop with MRET_ERR_PENDING.
                                if (count >= 5) {
                                    info.setLastResult(ResultCode.MRET_ERR_PENDING);
                                    DownloadManager.getInstance().saveRecord(info);
                                    response.setResCode(ResultCode.MRET_ERR_PENDING.getCode());
                                    response.setResult("fail to update status");
                                    break;
                                }
                                count++;
                            }

                            // The cancel flag is checked on fileId after every poll. count is
                            // reset so the cancel attempts get their own retry limit.
                            if (isCanceled(fileId)) {
                                state = RequestState.CANCEL;
                                count = 0;
                            }
                        } else if (state == RequestState.CANCEL) {

                            DownloadManager.getInstance().loadRecord((short) fileId, info);
                            info.setFileId((short) fileId);
                            // canceljob runs with the read timeout that was in effect before
                            // polling.
                            setTimeouts((this.getConnectTimeout()), origTimeout);
                            super.run();
                            this.socket = connection;
                            BaseResponse cancelRes = (BaseResponse) super.getResponse();
                            if (ResultCode.MRET_SUCCESS.getCode() == cancelRes.getResCode()) {
                                info.setLastResult(ResultCode.MRET_ERR_CANCELED);
                                DownloadManager.getInstance().saveRecord(info);
                                response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                                response.setResult("canceled");
                                break;
                            } else if (ResultCode.MRET_ERR_DONE_ALREADY.getCode() == cancelRes.getResCode()) {
                                state = RequestState.WAIT;
                            } else {
                                // A failed cancel reply is retried on the next pass, and the sixth
                                // failure in a row ends the loop with MRET_ERR_PENDING.
                                if (count >= 5) {
                                    response.setResCode(ResultCode.MRET_ERR_PENDING.getCode());
                                    response.setResult("failt to canceled");
                                    break;
                                }
                                count++;
                            }
                        } else {
                            break;
                        }

                        // One-second pause between passes; an InterruptedException here lands in
                        // the catch below.
                        Thread.sleep(1000);
                    }

                    // The job's final result is delivered under the same job id as the first
                    // result.
                    super.handleResponse(response);
                }
                }
            } else {
                BaseResponse response = createResponse();
                response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                response.setJobId(this.requestId);
                super.handleResponse(response);
            }
        } catch (Exception ex) {
            // When an exception escapes, a communication error is posted for this run.
            ex.printStackTrace();
            BaseResponse errRes = createResponse();
            errRes.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
            // The error carries fileId once a slot exists, and requestId otherwise.
            errRes.setJobId(fileId > 0 ? fileId : this.requestId);
            super.handleResponse(errRes);
        } finally {
        // Runs on every path that enters the try block, including non-streaming and error paths,
        // with fileId 0 when no slot was used.
        RangeRegistry.getInstance().removeRange(DownloadManager.getInstance().getType(),
                                                (short) fileId,
                                                0);

            if (connection != null) {
                // The channel gets a time to live of 70000 before it is released.
                connection.setTtl(70000);
            }
            releaseConnection(connection);
        }
    }



    public boolean getLowQuality() {
        return lowQuality;
    }
    public boolean getMediumQuality() {
        return mediumQuality;
    }
    public boolean getHighQuality() {
        return highQuality;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public String getContainer() {
        return container;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamKey() {
        return streamKey;
    }

    // get streaming tag
    public String buildStreamSpec()
    {
        // Rebuilds the spec in the order parseStreamSpec reads it. Video with low and high, h264,
        // aac, mp4, streamId "s1" and key "k1" gives
        // "streaming:video:low,high:h264:aac:mp4:s1:k1"; with no quality set, the quality field is
        // empty. Returns an empty string when streaming is off, and mkfile then carries no spec
        // line.
        String stream = "";
        if (this.streaming) {
            StringBuffer spec = new StringBuffer();
            spec.append("streaming:").append(video ? "video:" : "audio:");
            boolean list = false;
            if (lowQuality) {
                spec.append("low");
                list = true;
            }

            if (mediumQuality) {
                if (list) {
                    spec.append(",");
                }
                spec.append("medium");
                list = true;
            }

            if (highQuality) {
                if (list) {
                    spec.append(",");
                }
                spec.append("high");
            }
            spec.append(":").append(videoCodec)
                    .append(":").append(audioCodec)
                    .append(":").append(container)
                    .append(":").append(streamId)
                    .append(":").append(streamKey);

            stream = spec.toString();
        }
        return stream;
    }

    @Override
    protected BaseResponse createResponse()
    {
        // The type follows state, so run's cast to FileOperationResponse in WAIT holds; REQUEST
        // and CANCEL replies are ValueResponse.
        BaseResponse response = null;
        if (RequestState.REQUEST == state) {
            response = new ValueResponse();
        } else if ( RequestState.WAIT == state) {
            response = new FileOperationResponse();
        } else if ( RequestState.CANCEL == state) {
            response = new ValueResponse();
        }
        return response;
    }
}
