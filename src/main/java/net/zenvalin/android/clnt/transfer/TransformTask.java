/*
 * Runs one media transform job against a remote device and records its outcome in the
 * DownloadManager job store. When jobId is not positive, tryTransfer allocates a job slot and
 * saves the request settings there, and the short-id constructor reads those settings back from
 * that slot. runTask gets an authenticated session through acquireConnection and sends the
 * MediaFileCommand through runTransform. It then writes the result back to the job record and
 * posts a dialog runnable to the host handler. A communication or login failure on a first attempt
 * posts ActionRunner with retrying kept true, so the next run asks acquireConnection for a
 * relay-only connection.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.Calendar;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.BandwidthMode;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CheckFreeDataCommand;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.MediaFileCommand;
import net.zenvalin.android.clnt.command.OpenConnCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.ConnectionMode;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.store.WaitSendInfo;

public class TransformTask extends TransformBase {

    /**
     * Path of the media file on the remote side. runTask rejects an empty value with
     * MRET_ERR_INVALID_PATH before any connection is made, and the same value is the name shown in
     * error messages.
     */
    String filePath = "";
    private boolean hasVideo = true;
    private boolean allowCopy = false;
    private boolean allowRemux = false;
    private boolean fastStart = false;
    private String videoCodec = "h264";
    private String audioCodec = "aac";
    private String container = "mp4";
    private String extraArgs = "";
    private String outputOptions = "";

    /**
     * Sent as the overwrite flag of the MediaFileCommand and stored as the TransferCommand
     * overwrite flag; TransformDismissHandler clears it before restarting the task.
     */
    boolean sourceLocal = false;
    private boolean keepSource = true;
    /**
     * Slot of this job in the DownloadManager store, also sent as the request id. A value of zero
     * or below means no record exists; runTask then reads and writes no record and skips the host
     * notifications.
     */
    short jobId = 0;
    /**
     * Stays false until the first runTask call of this instance has reported the job through
     * notifyComplete; later runs take the other branch, which resets a failed record to pending.
     */
    private boolean jobRegistered = false;

    private String fileName = "";
    String folderPath = "";
    private String targetDir = "";

    /**
     * True while a rerun is pending, or once the first attempt reached a ready connection. It is
     * passed to acquireConnection as forceRetry and blocks a second automatic rerun. The finally
     * block of runTask clears it unless a rerun was just posted.
     */
    private boolean retrying = false;
    private Notification notification = null;

	/**
	 * Restarts this task, with sourceLocal cleared, when a FileCollisionDialog it listens to
	 * closes without an action.
	 */
	DialogInterface.OnDismissListener dismissListener = new TransformDismissHandler(this);
	/**
	 * Set as the cancel checker on every request this class executes, in acquireConnection and
	 * runTransform alike.
	 */
	CancelCallback transferListener = new TaskActiveCheck(this);

    /**
     * Arguments go to fields as follows: serverPath to fileName, localDir to folderPath,
     * localFileName to targetDir, remoteRoot to filePath, isPrivate to sourceLocal, needsAudio to
     * allowCopy, lowRes to allowRemux and highRes to fastStart. Path arguments pass through
     * TextUtil.nonNullOrDefault with an empty default. vCodec, aCodec and ctr are dereferenced, so
     * they must not be null; sparms and sout are stored as given.
     */
    public TransformTask(TransferHost parent, String serverPath, String localDir, String localFileName,
                         String remoteRoot, boolean isPrivate,
                         boolean needsVideo, boolean needsAudio, boolean lowRes, boolean highRes,
                         String vCodec, String aCodec, String ctr, String sparms, String sout) {
        super(parent);
        this.fileName = TextUtil.nonNullOrDefault(serverPath, "", true);
        this.folderPath = TextUtil.nonNullOrDefault(localDir, "", true);
        this.targetDir = TextUtil.nonNullOrDefault(localFileName, "", true);
        this.filePath = TextUtil.nonNullOrDefault(remoteRoot, "", true);
        this.sourceLocal = isPrivate;
        this.hasVideo = needsVideo;
        this.allowCopy = needsAudio;
        this.allowRemux = lowRes;
        this.fastStart = highRes;
        // An empty codec string keeps the default, which is h264 for video and aac for audio.
        if (!vCodec.isEmpty()) this.videoCodec = vCodec;
        if (!aCodec.isEmpty()) this.audioCodec = aCodec;
        // An empty container falls back to mp4, except that an audio-only job gets mp3. For
        // example, ctr "" with needsVideo false gives mp3, while ctr "mkv" is kept whatever
        // needsVideo is.
        if (!ctr.isEmpty()) {
            this.container = ctr;
        } else if (!this.hasVideo) {
            this.container = "mp3";
        }
        this.extraArgs = sparms;
        this.outputOptions = sout;
    }

    /**
     * Rebuilds a task from the job record at fileIndex, using the record fields tryTransfer
     * writes: the record's file name holds the serialized TransferCommand, its file path holds
     * fileName and its hash holds targetDir. If fileIndex is not positive or the record fails to
     * load, every field keeps its default and jobId stays 0.
     */
    public TransformTask(TransferHost parent, short fileIndex) {
        super(parent);

        if (0 < fileIndex) {
            WaitSendInfo wsInfo = DownloadManager.getInstance().newRecord();
            if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord(fileIndex, wsInfo)) {
                this.jobId = fileIndex;
                TransferCommand tcmd = new TransferCommand(wsInfo.getFileName());
                filePath = tcmd.getPathName();
                fileName = wsInfo.getFilePath();
                folderPath = tcmd.getLabel();
                targetDir = wsInfo.getHash();
                sourceLocal = tcmd.isOverwrite();
                this.keepSource = tcmd.isEncrypt();

                // The streaming tag that tryTransfer builds with buildStreamSpec is parsed back
                // here into the media options; this MediaFileCommand gets no channel and is only
                // read from.
                MediaFileCommand mCmd = new MediaFileCommand(null, filePath, sourceLocal, tcmd.getStreamingTag());
                hasVideo = mCmd.isVideo();
                allowCopy = mCmd.getLowQuality();
                allowRemux = mCmd.getMediumQuality();
                fastStart = mCmd.getHighQuality();
                videoCodec = mCmd.getVideoCodec();
                audioCodec = mCmd.getAudioCodec();
                container = mCmd.getContainer();
                extraArgs = mCmd.getStreamId();
                outputOptions = mCmd.getStreamKey();
            }
        }
    }

    /**
     * Maps a result code to a localized message. Source-side errors format fname, destination-side
     * errors format trgt, and some codes use a fixed text. Several codes, such as
     * MRET_ERR_OUTOFDATA and MRET_ERR_NO_SPACE, and any code not listed get the generic failure
     * message with fname. runTask passes filePath as both names.
     */
    protected String buildErrorMessage(ResultCode rcode, String fname, String trgt) {
        String reason;

        if (ResultCode.MRET_ERR_PENDING == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_status_fail_msg_f, fname);
        } else if (ResultCode.MRET_ERR_CANCELED == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_cancel_msg_f, fname);
        } else if (ResultCode.MRET_ERR_TRANSFER_STOPPED == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_fail_msg_f, fname);
        } else if (ResultCode.MRET_ERR_INVALID_PATH == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_invalid_path_msg);
        } else if (ResultCode.MRET_ERR_INVALID_SRCPATH == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_invalid_srcpath_msg_f, fname);
        } else if (ResultCode.MRET_ERR_INVALID_DSTPATH == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_invalid_dstpath_msg_f, trgt);
        } else if (ResultCode.MRET_ERR_NO_EXIST == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_noexist_msg, fname);
        } else if (ResultCode.MRET_ERR_SRC_NO_EXIST == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_src_noexist_msg_f, fname);
        } else if (ResultCode.MRET_ERR_DST_NO_EXIST == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_dst_noexist_msg_f, trgt);
        } else if (ResultCode.MRET_ERR_PERMISSION == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_nopermission_msg);
        } else if (ResultCode.MRET_ERR_PERMISSION_FOR_JOB == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_job_nopermission_msg);
        } else if (ResultCode.MRET_ERR_PERMISSION_FOR_SRC == rcode) {
            // Permission errors name the parent folder. When TextUtil.parentPath gives an empty
            // string, the full name is used instead, so the message never shows an empty folder
            // name.
            String rfn = TextUtil.parentPath(fname);
            if (rfn.isEmpty()) rfn = fname;
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_src_nopermission_msg_f, rfn);
        } else if (ResultCode.MRET_ERR_PERMISSION_FOR_DST == rcode) {
            String rfn = TextUtil.parentPath(trgt);
            if (rfn.isEmpty()) rfn = trgt;
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_dst_nopermission_msg_f, rfn);
        } else if (ResultCode.MRET_ERR_MODIFY_OTHERS == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_modify_others_msg);
        } else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_JOB == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_modify_others_job_msg);
        } else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_SRC == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_modify_others_src_msg_f, fname);
        } else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_DST == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_modify_others_dst_msg_f, trgt);
        } else if (ResultCode.MRET_ERR_OUTOFDATA == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_fail_msg_f, fname);
        } else if (ResultCode.MRET_ERR_NO_SPACE == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_fail_msg_f, fname);
        } else if (ResultCode.MRET_ERR_PERMISSION_FOR_MOBILE == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.fail_nopermission_for_mobile_msg);
		} else if (ResultCode.MRET_ERR_OVER_DOWNLOAD_LIMIT == rcode) {
			reason = getHost().getContext().getResources().getString(R.string.fail_download_already_by_other_device_msg);
        } else if (ResultCode.MRET_ERR_EXPIRED == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.fail_download_time_expired_msg);
        } else if (ResultCode.MRET_ERR_CONNECT_ON_MOBILENETWORK == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.fail_on_mobile_msg);
        } else if (ResultCode.MRET_ERR_SERVER_DISABLED == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.zenvalin_file_server_disabled_msg);
        } else if (ResultCode.MRET_ERR_LOCKED == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_locked_fail_msg_f, fname);
        } else if (ResultCode.MRET_ERR_NOT_SUPPORT == rcode) {
            reason = getHost().getContext().getResources().getString(R.string.zenvalin_fail_not_support);
        } else {
            reason = getHost().getContext().getResources().getString(R.string.mkstreaming_fail_msg_f, fname);
        }
        return reason;
    }

    /**
     * Returns a session for deviceId and userId that is logged in and, where the channel was not
     * yet connected, has a connection opened through the center server; the outcome goes to
     * rh.returnCode. A passed-in session for a different device or user is released and replaced
     * through parentRef.resolveEntry. The returned session can be non-null even when rh.returnCode
     * is a failure, so the caller must release it either way.
     */
    protected Session acquireConnection(Session curSession, String deviceId, String userId,
                                        SessionProvider parentRef, boolean forceRetry,
                                        ResultHolder rh) {
        Session sess = curSession;
        ResultCode respCode = ResultCode.MRET_SUCCESS;
        TransferChannel holeCatcher = null;

        // Missing arguments return curSession unchanged with MRET_ERR_INVALID_PARM, which is
        // reported only when the caller gave an rh.
        if (deviceId == null || userId == null || parentRef == null) {
            if (rh != null) rh.returnCode = ResultCode.MRET_ERR_INVALID_PARM;
            return sess;
        }

        // Created locally so later writes need no null checks; a caller that passed null cannot
        // read the result code.
        if (rh == null) rh = new ResultHolder();

        // Drop a session that belongs to another device or user
        if (sess != null && (!sess.getSessionId().equals(deviceId) || !sess.getUserId().equals(userId))) {
            sess.release();
            sess = null;
        }

        // Records whether this call created the session, so that the finally block releases only a
        // session it owns.
        boolean resolved = (sess == null);
        boolean completed = false;
        if (sess == null) {
            // When resolveEntry gives null, this returns at once and rh.returnCode is not set
            // here, so it holds whatever resolveEntry left in it.
            sess = parentRef.resolveEntry(deviceId, userId, rh, transferListener);
            if (sess == null) return sess;
        }

        try {
            FileTransferChannel tch = sess.getConnection();
            boolean linkAlive = tch.isConnected();

            // Query the center server while the channel is not connected
            if (!linkAlive) {
                // Opens a channel to the center host named in AppPrefs. If the center reports a
                // non-success code, the device channel is marked no-relay; otherwise relay stays
                // allowed.
                holeCatcher = new TransferChannel();
                holeCatcher.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
                CancellableRequest fcmd = new CheckFreeDataCommand(holeCatcher, 10000000L, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey());
                fcmd.setCancelChecker(transferListener);
                fcmd.execute();
                BaseResponse stat = (BaseResponse) fcmd.getResponse();
                if (ResultCode.MRET_SUCCESS.getCode() != stat.getResCode()) {
                    tch.setNoRelay(true);
                } else {
                    tch.setNoRelay(false);
                }
            }

            // Authenticate session
            if (!sess.isInUse()) {
                // Connect mode is chosen only for a session not yet in use: the P2PONLY bandwidth
                // preference wins, then a retry forces relay-only, and otherwise best effort is
                // used.
                if (AppPrefs.getInstance().getBandwidthMode() == BandwidthMode.P2PONLY) {
                    tch.setConnectMode(ConnectionMode.TCPPTPONLY);
                } else if (forceRetry) {
                    tch.setConnectMode(ConnectionMode.TCPRELAYONLY);
                } else {
                    tch.setConnectMode(ConnectionMode.BESTEFFORT);
                }

                // Retrieve authentication credentials
                CachedSession cachedGuest = DeviceInfoCache.getInstance().find(userId);
                // Login needs credentials cached for userId in DeviceInfoCache; without them the
                // result is MRET_ERR_NOT_LOGIN, which runTask may rerun once.
                if (cachedGuest != null) {
                	DeviceInfo bi = SourceRegistry.getInstance().findItem(userId, deviceId);
                    // The center channel is handed to CrossKeyConnect unless the registry entry
                    // for this device reports no push support. It is also null when the link was
                    // already connected, because the center was not queried then.
                    CancellableRequest kcmd = new CrossKeyConnect(tch, ((bi != null && !bi.isPushSupport())?null:holeCatcher), cachedGuest.getAuthId(), cachedGuest.getAuthKey());
                    kcmd.setCancelChecker(transferListener);
                    kcmd.execute();
                    BaseResponse stat = (BaseResponse) kcmd.getResponse();
                    if (ResultCode.MRET_SUCCESS.getCode() != stat.getResCode()) {
                        respCode = ResultCode.MRET_ERR_NOT_LOGIN;
                    } else {
                        tch.setSessionKey(cachedGuest.getSessionKey());
                        CancellableRequest lcmd;
                        // An empty userId logs in as super user with the stored account; otherwise
                        // the Login flag tells whether userId differs from the stored user id.
                        if (userId == null || userId.isEmpty()) {
                            lcmd = new Login(tch, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getEncryptionKey(), AppPrefs.getInstance().getPassword(), null, true, holeCatcher);
                            ((Login) lcmd).setSuperUser(true);
                        } else {
                            lcmd = new Login(tch, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getEncryptionKey(), AppPrefs.getInstance().getPassword(), null, !userId.equals(AppPrefs.getInstance().getUserId()), holeCatcher);
                        }
                        ((SocketCommand) lcmd).setVerifyReply(true);
                        lcmd.setCancelChecker(transferListener);
                        lcmd.execute();
                        AppStatusResponse lreply = (AppStatusResponse) lcmd.getResponse();
                        // MRET_ERR_SERVER_DISABLED is passed through so that buildErrorMessage
                        // shows the disabled-server text; any other login failure becomes
                        // MRET_ERR_NOT_LOGIN.
                        if (ResultCode.MRET_SUCCESS.getCode() != lreply.getResCode()) {
                            if (ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == lreply.getResCode()) {
                                respCode = ResultCode.MRET_ERR_SERVER_DISABLED;
                            } else {
                                respCode = ResultCode.MRET_ERR_NOT_LOGIN;
                            }
                        } else {
                            // Marking the session in use makes later calls that pass this session
                            // skip the whole login block.
                            sess.setInUse(true, lreply.getSessionData());
                        }
                    }
                } else {
                    respCode = ResultCode.MRET_ERR_NOT_LOGIN;
                }
            }

            // Ask the center server to open a connection to the remote address
            if (ResultCode.MRET_SUCCESS == respCode) {
                // The open request runs only if the link was down at entry and the channel is
                // ready after login, and its server code becomes the final result. A link that was
                // already up at entry skips it and keeps MRET_SUCCESS.
                if (!linkAlive && tch.isReady()) {
                    if (holeCatcher == null) {
                        holeCatcher = new TransferChannel();
                        holeCatcher.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
                    }
                    CancellableRequest ocmd = new OpenConnCommand(holeCatcher, tch.getRemoteAddress(), 0L, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey());
                    ocmd.setCancelChecker(transferListener);
                    ocmd.execute();
                    BaseResponse result = (BaseResponse) ocmd.getResponse();
                    respCode = ResultCode.fromCode(result.getResCode());
                }
            }
            completed = true;
        } finally {
            // The center channel is always closed here, even when a request throws. A session
            // resolved here is released when a request throws; otherwise it is left open.
            if (holeCatcher != null) holeCatcher.release();
            if (!completed && resolved) sess.release();
        }

        // Reached only when nothing threw; an exception propagates to the caller with rh
        // unchanged.
        rh.returnCode = respCode;
        return sess;
    }

    /**
     * Sends one MediaFileCommand on chn and returns its response. The result starts as
     * MRET_ERR_FAIL and becomes MRET_ERR_INVALID_PARM when fileName or chn is null, so a missing
     * argument still yields a response to check.
     */
    protected BaseResponse runTransform(FileTransferChannel chn, String fileName, int jobId, boolean overwrite,
                                        boolean needsVideo, boolean needsAudio, boolean lowRes, boolean highRes,
                                        String vCodec, String aCodec, String ctr, String sparms, String sout,
                                        boolean keepOriginal) {
        BaseResponse result = new ValueResponse();
        result.setResCode(ResultCode.MRET_ERR_FAIL.getCode());

        if (fileName != null && chn != null) {
            MediaFileCommand mcmd = new MediaFileCommand(chn, fileName, overwrite, needsVideo, needsAudio, lowRes, highRes, vCodec, aCodec, ctr, sparms, sout);
            // jobId is sent as the request id, so an unregistered job sends 0 or below.
            mcmd.setRequestId(jobId);
            mcmd.setKeepSource(keepOriginal);
            mcmd.setCancelChecker(transferListener);
            mcmd.execute();
            result = (BaseResponse) mcmd.getResponse();
        } else {
            result.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
        }

        return result;
    }

    /**
     * Posts a big-text notification that opens the activity's class when tapped. It does nothing
     * when either context is null or AppPrefs reports an active session. A null title or text
     * becomes an empty string.
     */
    public synchronized void showNotification(Context context, Context activity, String activityName, String contentText) {
        if (context != null && activity != null && !AppPrefs.getInstance().isSessionActive()) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Context appCtx = context.getApplicationContext();
            if (activityName == null) activityName = "";
            if (contentText == null) contentText = "";
            Intent intent = new Intent(context, activity.getClass());
            // SINGLE_TOP reuses an instance that is already at the top of the task instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(appCtx, 1017, intent, 0);

            android.support.v4.app.NotificationCompat.Builder nb = new android.support.v4.app.NotificationCompat.Builder(appCtx)
                .setContentTitle(activityName)
                .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentText(contentText)
                .setDefaults(3)
                .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= 21) {
                nb.setSmallIcon(R.drawable.device_access_zenvalin2);
            } else {
                nb.setSmallIcon(R.drawable.device_access_zenvalin2);
            }
            nm.notify(AppPrefs.getProtocolVersion(), nb.build());
        }
    }

    /**
     * Runs one attempt of the job: it reports the job, connects, transforms, stores the outcome
     * and then posts a follow-up runnable to the host handler. That runnable is a result dialog,
     * FileExistsCheck, or ActionRunner for a rerun.
     */
    @Override
    protected void runTask(SessionProvider parent) {
        ResultCode tResult = ResultCode.MRET_SUCCESS;
        ResultHolder rh = new ResultHolder();
        WaitSendInfo fInfo = null;
        TransferCommand info = new TransferCommand();

        boolean rerunPosted = false;
        Session session = null;
        try {
            tResult = ResultCode.MRET_SUCCESS;

            // Report the job to the host; the first run registers it
            if (0 < jobId) {
                // The first run reports the job through notifyComplete. A later run of this
                // instance resets a failed record to MRET_PENDING and then reports it through
                // notifyError.
                if (!jobRegistered) {
                    getHost().notifyComplete(jobId, 0, DownloadManager.getInstance(), getCreatedTime());
                    jobRegistered = true;
                } else {
                    if (null == fInfo) fInfo = DownloadManager.getInstance().newRecord();
                    if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord(jobId, fInfo)) {
                        if (ResultCode.MRET_SUCCESS != fInfo.getLastResult()) {
                            fInfo.setLastResult(ResultCode.MRET_PENDING);
                            DownloadManager.getInstance().saveRecord(fInfo);
                        }
                    }
                    getHost().notifyError(jobId, 0, DownloadManager.getInstance(), getCreatedTime());
                }
            }
            if (TextUtils.isEmpty(filePath)) {
                tResult = ResultCode.MRET_ERR_INVALID_PATH;
            } else {
                // folderPath is passed as the device id and targetDir as the user id. No current
                // session is given, so each attempt asks parentRef.resolveEntry for one.
                session = acquireConnection(null, folderPath, targetDir, parent, retrying, rh);
                tResult = rh.returnCode;
                if (ResultCode.MRET_SUCCESS == tResult) {
                    // On a first attempt, retrying becomes true once the connection is ready, so a
                    // failure of the transform itself is not rerun. A connection that is not ready
                    // leaves the rerun available.
                    if (retrying == false)
                        retrying = session.getConnection().isReady();
                    BaseResponse result = runTransform(session.getConnection(), filePath, jobId, sourceLocal,
                                                        hasVideo, allowCopy, allowRemux, fastStart,
                                                        videoCodec, audioCodec, container, extraArgs, outputOptions, keepSource);
                    // Only a non-success response replaces tResult, converted with
                    // ResultCode.fromCode.
                    if (ResultCode.MRET_SUCCESS.getCode() != result.getResCode()) {
                        tResult = ResultCode.fromCode(result.getResCode());
                    }
                }
            }
            // Handle the result
            if (ResultCode.MRET_SUCCESS == tResult) {
                // The record is marked succeeded, with its offset set to the sent byte count, when
                // either value differs, and it is saved in any case. For example, lastResult
                // PENDING with offset 0 and 4096 sent bytes becomes SUCCESS with offset 4096.
                if (0 < jobId) {
                    fInfo = DownloadManager.getInstance().newRecord();
                    DownloadManager.getInstance().loadRecord(jobId, fInfo);
                    if (ResultCode.MRET_SUCCESS != fInfo.getLastResult() ||
                            fInfo.getOffset() != fInfo.getSentBytes()) {
                        fInfo.setFileId(jobId);
                        fInfo.setLastResult(tResult);
                        fInfo.setOffset(fInfo.getSentBytes());
                    }
                    DownloadManager.getInstance().saveRecord(fInfo);
                }
                getHost().getHandler().post(new StreamingDoneDialog(this));
            } else if (ResultCode.MRET_ERR_EXIST_ALREADY == tResult) {
                // MRET_ERR_EXIST_ALREADY is not recorded as a failure; FileExistsCheck is posted
                // instead and the record is left as it was.
                getHost().getHandler().post(new FileExistsCheck(this));
            } else {
                // For these codes the session is released early, but only if one was obtained; a
                // null session also skips the rerun check below.
                if (((tResult == ResultCode.MRET_ERR_CANCELED) ||
                        (tResult == ResultCode.MRET_ERR_NOT_LOGIN) ||
                        (tResult == ResultCode.MRET_ERR_COMMUNICATION) ||
                        (tResult == ResultCode.MRET_ERR_PENDING) ||
                        (tResult == ResultCode.MRET_PENDING)) && session != null) {
                    session.release();
                    session = null;
                    // Allows one automatic rerun. A communication or login failure on a first
                    // attempt outside P2PONLY mode sets retrying, which the finally block then
                    // keeps, and posts ActionRunner. While retrying stays true, acquireConnection
                    // asks for relay-only and this branch cannot fire again. For example,
                    // MRET_ERR_COMMUNICATION with retrying false under BESTEFFORT posts the rerun,
                    // and the same failure on the next run falls through to the error dialog.
                    if ( ((tResult == ResultCode.MRET_ERR_COMMUNICATION) || (tResult == ResultCode.MRET_ERR_NOT_LOGIN)) &&
                            (retrying == false) && ( BandwidthMode.P2PONLY != AppPrefs.getInstance().getBandwidthMode())) {
                        retrying = true;
                        rerunPosted = true;
                        getHost().getHandler().post(new ActionRunner(this));
                        return;
                    }
                }
                // fInfo may already hold the record loaded by the pending reset above; it is
                // loaded again either way before the failure code is saved.
                if (fInfo == null)
                    fInfo = DownloadManager.getInstance().newRecord();
                if (0 < jobId) {
                    DownloadManager.getInstance().loadRecord(jobId, fInfo);
                    fInfo.setFileId(jobId);
                    fInfo.setLastResult(tResult);
                    DownloadManager.getInstance().saveRecord(fInfo);
                }
                // filePath is used for both the source and the destination name in the message.
                String curFName = buildErrorMessage(tResult, filePath, filePath);

                getHost().getHandler().post(new NotifyDialog(this, curFName));
            }
        } catch (Exception ex) {
            // Exceptions are printed, saved to the job record as a failure and shown in a dialog.
            ex.printStackTrace();
            // Nested try, so a failure while saving the record does not stop the error dialog from
            // being posted.
            try {
                if (0 < jobId) {
                    WaitSendInfo eInfo = DownloadManager.getInstance().newRecord();
                    DownloadManager.getInstance().loadRecord(jobId, eInfo);
                    eInfo.setFileId(jobId);
                    eInfo.setLastResult(ResultCode.MRET_ERR_FAIL);
                    DownloadManager.getInstance().saveRecord(eInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            getHost().getHandler().post(new NotifyDialog(this, buildErrorMessage(ResultCode.MRET_ERR_FAIL, filePath, filePath)));
        } finally {
            // Releases any session still held, including after success; the early-release branch
            // set its reference to null, so that session is not released twice.
            if (session != null) session.release();
            // retrying survives only when a rerun was posted; any other ending resets it, so the
            // next start uses the normal connect mode.
            if (!rerunPosted) retrying = false;
        }
    }

    /**
     * Builds a MKFILE TransferCommand from the flags, folder, path and a streaming tag from
     * MediaFileCommand. It saves that command in a new record marked MRET_PENDING and reports the
     * slot through notifyProgress. If allocateSlot returns zero or less, nothing is saved and
     * jobId keeps that value, so runTask runs without a record. It returns true in every case.
     */
    @Override
    protected boolean tryTransfer() {
        // Register the job only once
        if (jobId <= 0) {
            TransferCommand info = new TransferCommand();
            info.setType(CommandType.MKFILE);
            info.setEncrypt(keepSource);
            info.setOverwrite(sourceLocal);
            info.setLabel(folderPath);
            info.setPath(filePath);
            MediaFileCommand mcmd = new MediaFileCommand(null, filePath, sourceLocal, hasVideo,
                    allowCopy, allowRemux, fastStart, videoCodec, audioCodec, container, extraArgs, outputOptions);
            mcmd.setKeepSource(keepSource);
            info.setStreamingTag(mcmd.buildStreamSpec());

            WaitSendInfo fInfo = DownloadManager.getInstance().newRecord();
            fInfo.setFilePath(fileName);
            fInfo.setHash(targetDir);
            fInfo.setRemark(TextUtil.formatCalendar((Calendar) null));
            fInfo.setLastResult(ResultCode.MRET_PENDING);
            jobId = DownloadManager.getInstance().allocateSlot();
            if (0 < jobId) {
                fInfo.setFileId(jobId);
                // The serialized command goes into the record's file name, which is where the
                // short-id constructor reads it back.
                fInfo.setFileName(info.toString());
                DownloadManager.getInstance().saveRecord(fInfo);
                getHost().notifyProgress(jobId, 0, DownloadManager.getInstance() ,getCreatedTime());
            }
        }
        return true;
    }

    @Override
    public CopyMode getCopyMode() {
        return CopyMode.NONE;
    }

    /**
     * getWeight returns the R.string id of the transforming label.
     */
    @Override
    public int getWeight() {
        return R.string.zenvalin_file_transforming;
    }

}
