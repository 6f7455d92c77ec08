/*
 * Runs the music player screen: it binds to a background playback service, drives it from a media
 * controller, a playlist and an album-art drawer, and fetches album art either from the device or
 * from a remote server. onCreate starts and binds the service; the service connection (held in a
 * field) fills playerService and bound, which nearly every control method checks before use. Album
 * art comes through fetchAlbumArtData, which reuses or builds a pooled remote session, and through
 * updateAlbumInfo and onPause, which read ID3 tags and fill three thumbnail caches. The fields
 * pendingSeek and lastPlayTime link pause, play, seekTo and the previous/next moves.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import app.net.util.NetUtil;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileRequestInfo;
import net.zenvalin.android.client.common.MediaControl;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.RepeatMode;
import net.zenvalin.android.client.common.SFLDraggableListView;
import net.zenvalin.android.client.common.SFLBaseMediaController;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.PlaybackStateCallback;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.ThumbnailCache;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.DeviceQueryRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.OpenConnCommand;
import net.zenvalin.android.clnt.command.GetThumbnailCommand;
import net.zenvalin.android.clnt.command.ThumbnailSize;
import net.zenvalin.android.clnt.service.MusicPlayer;
import net.zenvalin.android.clnt.service.PlaybackControl;
import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.response.ByteArrayValue;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;

public class SFLMusicPlayerActivity extends SFLBaseThumbnailActivity implements MediaControl {

    @Override
    protected String getScreenTag() {
        return "filelistactivity";
    }

    private Object lock = new Object();
    CancellableRequest downloader = null;

    Handler handler = new Handler();

    /**
     * Set in onCreate from the "MUSICURL" intent extra; stays empty when the extra is missing.
     */
    String musicUrl = "";

    /**
     * Guards unbindService in onDestroy and is part of every playback-state query, so those
     * queries report nothing while unbound.
     */
    boolean bound = false;

    /**
     * Service references stay null until the service connection fills them; every method that uses
     * playerService tests it for null first.
     */
    SFLBGService bgService = null;
    MusicPlayer playerService = null;
    private Intent bindIntent = null;

    SFLBaseMediaController mediaController = null;
    /**
     * Set by pause when playback is paused rather than stopped. play then resumes instead of
     * reselecting the song, and playPrevious/playNext rebuild the controller once and clear it.
     */
    private boolean pendingSeek = false;

    SFLDraggableListView songList = null;
    SlidingDrawer albumDrawer = null;
    ViewPager albumPager = null;

    View listEditButton = null;
    View listEditDoneButton = null;
    View exitButton = null;
    View deleteButton = null;
    View equalizerButton = null;

    /**
     * Time of the last seekTo, in NetUtil.currentMillis units. pause compares it with the current
     * time to decide whether a seek has taken too long; 0 means no seek has happened yet.
     */
    long lastPlayTime = 0L;

    /**
     * Stays 0 until onCreate reads the display metrics. Icon sizing treats 0 as a density of 1.
     */
    private float density = 0;

    /**
     * Scratch parse target shared by updateAlbumInfo and onPause. Both reset it before parsing, so
     * neither may rely on what the other left in it.
     */
    FileRequestInfo playInfo = new FileRequestInfo();
    ThumbnailCache albumCache = null;
    ThumbnailCache albumJacketCache = null;
    ThumbnailCache lyricsCache = null;
    PlaybackStateCallback sessionListener = new MusicPlayerStateListener(this);
    CancelCallback requestCallback = new PlayerControlCallback(this);

    /**
     * False when no service is attached; otherwise returns whatever the service's startPlayback
     * call reports.
     */
    final boolean isServicePlaying() {
        return null != playerService && playerService.startPlayback();
    }

    /**
     * Selects the playlist entry whose path is uri and starts it. Returns false when no entry has
     * that path or playback did not start.
     */
    final boolean findSongByUri(String uri) {
        // A null or empty uri can match no playlist path, so the playlist scan is skipped.
        if (null == playerService || null == uri || uri.isEmpty()) {
            return false;
        }

        int count = playerService.getPlaylistSize();
        // Linear scan, so only the first entry with an equal path is selected. On a playlist of 0
        // entries the method falls through and returns false.
        for (int i = 0; i < count; i++) {
            if (uri.equals(playerService.getSongPath(i))) {
                playerService.selectSong(i);
                return isServicePlaying();
            }
        }

        return false;
    }

    /**
     * Steps back one song. If playback does not start, the method restores the previously selected
     * index, unless the song is a proxied stream that mobile-data settings forbid; in that case
     * playback stops.
     */
    final void playPrevious() {
        if (null != playerService) {
            // The index is read before the move so it can be reselected when the new song fails to
            // start.
            int playIdx = playerService.getCurrentIndex();
            playerService.moveToPrevious();
            if (isServicePlaying()) {
                // A pause left pendingSeek set; the controller is rebuilt once so its listeners
                // and player bind to this activity again.
                if (pendingSeek) {
                    initMediaController();
                    pendingSeek = false;
                }

                showProgress(true);
            } else {
                String playPath = playerService.getCurrentSongKey();
                if (null != playPath) {
                    // A quality parameter in the song key marks a stream fetched through the
                    // proxy. Only such songs are subject to the mobile-data check below.
                    String quality = ProxyUrlManager.extractQualityParam(playPath);
                    if (null != quality && !quality.isEmpty()) {
                        // Streaming is refused only when the user has not allowed mobile data and
                        // the active network is mobile. Stopping and refreshing the list lets the
                        // playlist show the stopped state.
                        if (!AppPrefs.getInstance().isUseMobileNetwork()
                                && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
                            playerService.stopPlayback();
                            if (null != songAdapter) {
                                songAdapter.notifyDataSetChanged();
                            }

                            return;
                        }
                    }
                }

                // Reselecting the old index puts the service back on the song that was current
                // before the failed move.
                playerService.selectSong(playIdx);
            }
        }
    }

    /**
     * Mirror of playPrevious moving forward, with the same fallback and the same mobile-data rule.
     */
    final void playNext() {
        if (null != playerService) {
            int playIdx = playerService.getCurrentIndex();
            playerService.moveToNext();
            if (isServicePlaying()) {
                if (pendingSeek) {
                    initMediaController();
                    pendingSeek = false;
                }

                showProgress(true);
            } else {
                String playPath = playerService.getCurrentSongKey();
                if (null != playPath) {
                    String quality = ProxyUrlManager.extractQualityParam(playPath);
                    if (null != quality && !quality.isEmpty()) {
                        if (!AppPrefs.getInstance().isUseMobileNetwork()
                                && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
                            playerService.stopPlayback();
                            if (null != songAdapter) {
                                songAdapter.notifyDataSetChanged();
                            }

                            return;
                        }
                    }
                }

                playerService.selectSong(playIdx);
            }
        }
    }

    /**
     * Needs the layout from onCreate's setContentView, since the controller is looked up by view
     * id. Fast forward is turned off, and the prev/next slots get the next and repeat click
     * listeners.
     */
    private void initMediaController() {
        mediaController = (SFLBaseMediaController) findViewById(R.id.sflmusicplayer_mediaController);
        mediaController.setUseFastForward(false);
        mediaController.setPrevNextListeners(new NextClickListener(this),
                new RepeatClickListener(this));
        mediaController.setMediaPlayer(this);
    }

    private boolean registerTag(String id3Path) {
        return null != playerService && playerService.playPath(id3Path);
    }

    @Override
    public BackgroundTask createRequest() {
        return getApp().getCurrentTask();
    }

    /**
     * Makes the progress view blocking (visible and clickable) and stops playback on a daemon
     * thread, so the UI thread does not wait and the thread cannot keep the process alive.
     */
    public void startLoading() {
        if (null != playerService) {
            showProgress(false);
            Thread stopThread = new PlaybackStopper(this);
            stopThread.setDaemon(true);
            stopThread.start();
        }
    }

    public boolean isProgressHidden() {
        View progressView = findViewById(R.id.sflmusicplayer_progress);
        if (progressView == null) {
            return true;
        }

        // showProgress(true) leaves the view visible but not clickable; that state counts as
        // hidden here, so only the blocking form reports false. A missing view also counts as
        // hidden.
        return progressView.getVisibility() != View.VISIBLE || !progressView.isClickable();
    }

    public void hideProgress() {
        View progressView = findViewById(R.id.sflmusicplayer_progress);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void seekTo(int pos) {
        // Records the seek time before asking the service to seek, so pause can later measure how
        // long the seek has been running.
        if (null != playerService) {
            showProgress(true);
            lastPlayTime = NetUtil.currentMillis();
            playerService.seek(pos);
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public void onStepResult(final int id, final int code, final DownloadManager job) {
    }

    @Override
    protected void onFetchStart(final int id) {
        // Only fetch id 2 leads to the login screen. CLEAR_TOP removes any activities stacked
        // above an existing login activity instead of adding a second one.
        if (id == 2) {
            Intent intent = new Intent(SFLMusicPlayerActivity.this, SFLLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onFetchEnd(final int id) {

    }

    @Override
    protected void onFetchError(final int id) {

    }

    @Override
    public void onStepError(final int id, final int code, final DownloadManager job) {

    }

    @Override
    public void onStepDone(final int id, final int code, final DownloadManager job) {
    }

    @Override
    protected byte[] downloadThumbnail(final String serverKey, final String serverId,
            final String fileId, final String filePath) {
        // Row thumbnails always use the small size (isThumb true).
        return fetchAlbumArtData(serverKey, serverId, fileId, true);
    }

    /**
     * Returns encoded image bytes, or EMPTY_BYTES on any failure. With no serverKey the image
     * comes from local media; otherwise it is requested from the remote device over a pooled
     * session that is always handed back, or released, in the finally block.
     */
    protected byte[] fetchAlbumArtData(final String serverKey, final String serverId,
            final String fileId, boolean isThumb) {

        byte[] thumbBytes = EMPTY_BYTES;
        if (null == serverKey || serverKey.isEmpty()) {
            // Local fallbacks run from cheapest to most costly: the media-store thumbnail, then
            // the MP3's embedded cover, then a thumbnail built from the file. Each step runs only
            // if the previous one produced zero bytes, at 60x60 for list rows and 320x320
            // otherwise.
            thumbBytes = MediaUtils.getMediaThumbnailBytes(this, fileId, !isThumb);

            if (thumbBytes.length <= 0) {
                if (isThumb) {
                    thumbBytes = MediaUtils.getMp3CoverBytes(fileId, 60, 60);
                } else {
                    thumbBytes = MediaUtils.getMp3CoverBytes(fileId, 320, 320);
                }

                if (thumbBytes.length <= 0) {
                    if (isThumb) {
                        thumbBytes = MediaUtils.createThumbnailBytes(fileId, 60, 60);
                    } else {
                        thumbBytes = MediaUtils.createThumbnailBytes(fileId, 320, 320);
                    }
                }
            }
        } else {
            // A remote request cannot be made without a file id.
            if (null == fileId || TextUtils.isEmpty(fileId)) {
                return EMPTY_BYTES;
            }

            SessionPool sessionPool = null;
            TransferChannel xfer = null;
            Session proxySession = null;
            try {
                // Removing the pool from the registry under cacheLock gives this call sole use of
                // it until the finally block adds it back.
                synchronized (cacheLock) {
                    sessionPool = SessionPoolRegistry.getInstance().remove(serverKey);
                }

                if (null != sessionPool) {
                    // A reused pool is refilled before a session is taken, so take has a
                    // connection to hand out.
                    sessionPool.refillAll();
                    proxySession = sessionPool.take(null);
                } else {
                    final String host = AppPrefs.getInstance().getAcenterHost();
                    final int port = AppPrefs.getInstance().getAcenterPort();
                    String passwd = AppPrefs.getInstance().getPassword();

                    String addr = "";
                    String srvKey = "";
                    int srvPort = 0;
                    // A cached device entry skips the broker round trips. It is used only when a
                    // password is stored, because the broker path below may need to obtain one.
                    CachedSession cached = DeviceInfoCache.getInstance().lookup(serverId);
                    if (null != cached && null != passwd && !TextUtils.isEmpty(passwd)) {
                        addr = cached.getHost();
                        srvKey = cached.getKey();
                        srvPort = cached.getPort();
                    } else {
                        // Without a cached entry, both a server id and a broker host are needed to
                        // query the device address.
                        if (null == serverId || TextUtils.isEmpty(serverId) || null == host
                                || TextUtils.isEmpty(host)) {
                            return EMPTY_BYTES;
                        }

                        xfer = new TransferChannel();
                        xfer.setRemoteAddress(host, port);

                        // With no stored password, one is fetched in encrypted form, decrypted
                        // with the stored encryption key and hex-decoded. It is used for the
                        // broker login and to decrypt the device address.
                        if (null == passwd || TextUtils.isEmpty(passwd)) {
                            CancellableRequest job = new EncKeyRequest(xfer, AppPrefs.getInstance().getUserId());
                            job.setCancelChecker(requestCallback);
                            job.execute();

                            BaseResponse response = (BaseResponse) job.getResponse();
                            if (ResultCode.MRET_SUCCESS.getCode() != response.getResCode()) {
                                return EMPTY_BYTES;
                            }

                            PasswordKeyResponse base64Res = (PasswordKeyResponse) job.getResponse();
                            if (ResultCode.MRET_SUCCESS.getCode() == base64Res.getResCode()) {
                                String shpasswd = TextUtil.cryptTextWithKey(
                                        base64Res.getEncryptedData(), AppPrefs.getInstance().getEncryptionKey(), false);
                                passwd = new String(TextUtil.fromHexString(shpasswd));
                            }
                        }

                        // The broker exchange runs in a fixed order: a seed request whose string
                        // value becomes the server name, then the login using that name, then the
                        // device query. Each step returns EMPTY_BYTES if its result code is not
                        // success.
                        CancellableRequest job2 = new SeedRequest(xfer);
                        job2.setCancelChecker(requestCallback);
                        job2.execute();

                        ValueResponse vres = (ValueResponse) job2.getResponse();
                        if (ResultCode.MRET_SUCCESS.getCode() != vres.getResCode()) {
                            return EMPTY_BYTES;
                        }

                        String serverName = TextUtil.nonNullOrDefault(vres.getStrValue(), "", false);
                        job2 = new LoginCommand(xfer, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getEncryptionKey(), passwd,
                                null, serverName);

                        job2.setCancelChecker(requestCallback);
                        job2.execute();

                        BaseResponse res2 = (BaseResponse) job2.getResponse();
                        if (ResultCode.MRET_SUCCESS.getCode() != res2.getResCode()) {
                            return EMPTY_BYTES;
                        }

                        // Auto-close is set only after a successful login, before the device query
                        // runs on the same channel.
                        xfer.setAutoClose(true);

                        // query address of ptp server
                        job2 = new DeviceQueryRequest(xfer, AppPrefs.getInstance().getUserId(), serverId);
                        job2.setCancelChecker(requestCallback);
                        job2.execute();

                        res2 = (BaseResponse) job2.getResponse();
                        if (ResultCode.MRET_SUCCESS.getCode() != res2.getResCode()) {
                            return EMPTY_BYTES;
                        }

                        // The device address comes back encrypted and is decrypted with the
                        // password. It is cached per serverId together with its key and port, so
                        // later calls can take the cached branch.
                        PasswordKeyResponse base64Res = (PasswordKeyResponse) job2.getResponse();
                        String shAddr = TextUtil.cryptTextWithKey(base64Res.getEncryptedData(), passwd, false);
                        addr = new String(TextUtil.fromHexString(shAddr));

                        srvKey = base64Res.getServerKey();
                        srvPort = base64Res.getPort();

                        CachedSession ptpCache = new CachedSession(addr, srvKey, srvPort);
                        DeviceInfoCache.getInstance().put(serverId, ptpCache);
                    }

                    // A fresh pool of 2 is filled against the broker address with the device's
                    // address, key and port. It is put in the registry only by the finally block.
                    sessionPool = new SessionPool(2);
                    sessionPool.refill(AppPrefs.getInstance().getBrokerAddress(), AppPrefs.getInstance().getBrokerPort(), serverKey,
                            addr, srvKey, srvPort, false);
                    proxySession = sessionPool.take(null);
                }

                if (null == proxySession) {
                    return EMPTY_BYTES;
                }

                FileTransferChannel conn = proxySession.getConnection();
                if (null == conn) {
                    return EMPTY_BYTES;
                }

                // Connection state is captured before any connect or login, because the relay
                // decision further down depends on whether the session was already connected on
                // entry.
                boolean authorized = conn.isConnected();
                // A session not yet marked in use must first be connected and then logged in; a
                // reused in-use session skips both steps.
                if (!proxySession.isInUse()) {
                    DeviceInfo device = SourceRegistry.getInstance().findItem(serverId, serverKey);
                    conn.setPriority((short) 512);
                    // The broker channel is passed to the connect only when the device is unknown
                    // or supports push; a known device without push support gets null. xfer itself
                    // is null whenever no broker login ran in this call.
                    CancellableRequest connReq = new CrossKeyConnect(conn,
                            null != device && !device.isPushSupport() ? null : xfer,
                            proxySession.getKey(), proxySession.getStatus());
                    connReq.setCancelChecker(requestCallback);
                    connReq.execute();

                    int connCode = ((BaseResponse) connReq.getResponse()).getResCode();
                    if (ResultCode.MRET_SUCCESS.getCode() != connCode) {
                        // Only cancellation, peer-not-found, connect or communication failure and
                        // the two pending codes release the session. Any other failure code leaves
                        // it to be returned to the pool as it is.
                        if (ResultCode.MRET_ERR_CANCELED.getCode() == connCode
                                || ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == connCode
                                || ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == connCode
                                || ResultCode.MRET_ERR_COMMUNICATION.getCode() == connCode
                                || ResultCode.MRET_ERR_PENDING.getCode() == connCode
                                || ResultCode.MRET_PENDING.getCode() == connCode) {
                            proxySession.release();
                        }

                        return EMPTY_BYTES;
                    }

                    conn.setSessionKey(proxySession.getPassword());
                    CancellableRequest loginReq;
                    // For a named server, the boolean passed to Login is true only when serverId
                    // differs from the user's own id. With no serverId it is true and the request
                    // is also marked superuser.
                    if (null != serverId && !serverId.isEmpty()) {
                        loginReq = new Login(conn, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(),
                                AppPrefs.getInstance().getEncryptionKey(), null, !serverId.equals(AppPrefs.getInstance().getUserId()), xfer);
                    } else {
                        loginReq = new Login(conn, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(),
                                AppPrefs.getInstance().getEncryptionKey(), null, true, xfer);
                        ((Login) loginReq).setSuperUser(true);
                    }

                    ((Login) loginReq).setVerifyReply(true);
                    loginReq.setCancelChecker(requestCallback);
                    loginReq.execute();

                    AppStatusResponse loginRes = (AppStatusResponse) loginReq.getResponse();
                    int loginCode = loginRes.getResCode();
                    if (ResultCode.MRET_SUCCESS.getCode() != loginCode) {
                        if (ResultCode.MRET_ERR_CANCELED.getCode() == loginCode
                                || ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == loginCode
                                || ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == loginCode
                                || ResultCode.MRET_ERR_COMMUNICATION.getCode() == loginCode
                                || ResultCode.MRET_ERR_PENDING.getCode() == loginCode
                                || ResultCode.MRET_PENDING.getCode() == loginCode) {
                            proxySession.release();
                        }

                        return EMPTY_BYTES;
                    }

                    // Marking the session in use with the login's session token lets the next call
                    // on this session skip connect and login.
                    proxySession.setInUse(true, loginRes.getSessionToken());
                }

                // A relay is opened only for a session that was not connected on entry and reports
                // that it needs one. A broker channel is created here if this call never built
                // one.
                if (!authorized && conn.isRelayRequired()) {
                    if (null == xfer) {
                        xfer = new TransferChannel();
                        xfer.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
                    }

                    CancellableRequest srvReq = new OpenConnCommand(xfer, conn.getRemoteAddress(), 0L,
                            AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getEncryptionKey(), AppPrefs.getInstance().getPassword());
                    srvReq.setCancelChecker(requestCallback);
                    srvReq.execute();

                    int srvCode = ((BaseResponse) srvReq.getResponse()).getResCode();
                    // Only a canceled relay request aborts; other relay results still let the
                    // thumbnail request go ahead.
                    if (ResultCode.MRET_ERR_CANCELED.getCode() == srvCode) {
                        proxySession.release();
                        return EMPTY_BYTES;
                    }
                }

                // try to get thumbnail
                CancellableRequest thumbReq = new GetThumbnailCommand(conn, fileId,
                        isThumb ? ThumbnailSize.MEDIUM : ThumbnailSize.QVGA);
                ((GetThumbnailCommand) thumbReq).setStreamMode(true);
                thumbReq.setCancelChecker(requestCallback);
                thumbReq.execute();

                int thumbCode = ((BaseResponse) thumbReq.getResponse()).getResCode();
                if (ResultCode.MRET_SUCCESS.getCode() != thumbCode) {
                    if (ResultCode.MRET_ERR_CANCELED.getCode() == thumbCode
                            || ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == thumbCode
                            || ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == thumbCode
                            || ResultCode.MRET_ERR_COMMUNICATION.getCode() == thumbCode
                            || ResultCode.MRET_ERR_PENDING.getCode() == thumbCode
                            || ResultCode.MRET_PENDING.getCode() == thumbCode) {
                        proxySession.release();
                    }

                    return EMPTY_BYTES;
                }

                ByteArrayValue dataRes = (ByteArrayValue) thumbReq.getResponse();
                thumbBytes = dataRes.getPayload();
            } catch (Exception ex) {
                ex.printStackTrace();
                return EMPTY_BYTES;
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                return EMPTY_BYTES;
            } finally {
                // Errors while releasing the broker channel are swallowed so the session cleanup
                // below still runs.
                if (null != xfer) {
                    try {
                        xfer.release();
                    } catch (Exception e) {

                    }
                }

                // A pooled session goes back to its pool and the pool is re-registered under
                // cacheLock. A session taken without a pool is released directly.
                if (null != sessionPool) {
                    if (null != proxySession) {
                        sessionPool.giveBack(proxySession);
                    }

                    synchronized (cacheLock) {
                        SessionPoolRegistry.getInstance().add(sessionPool);
                    }
                } else if (null != proxySession) {
                    proxySession.release();
                }
            }
        }

        return thumbBytes;
    }

    @Override
    protected void setFileIcon(int resId, ImageView imgView) {
        if (null != imgView) {
            ViewGroup.LayoutParams lp = imgView.getLayoutParams();
            // 40 density-independent pixels: on a display with density 2.0 the icon becomes 80x80
            // px. A density of 0 (metrics not read) falls back to 1.
            lp.width = lp.height = (int) ((0.0f == density ? 1.0f : density) * 40.0f);
            imgView.setLayoutParams(lp);
            imgView.setScaleType(ImageView.ScaleType.CENTER);
            imgView.setImageResource(resId);
        }
    }

    @Override
    protected void setThumbnail(Bitmap bitmap, ImageView imgView) {
        if (null != bitmap && null != imgView) {
            ViewGroup.LayoutParams lp = imgView.getLayoutParams();
            // Thumbnails are 50 dp square and drawn as a circle. If the circle conversion returns
            // null, the view keeps its previous image.
            lp.width = lp.height = (int) ((0.0f == density ? 1.0f : density) * 50.0f);
            imgView.setLayoutParams(lp);
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Bitmap rect = MediaUtils.toCircleBitmap(bitmap);
            if (null != rect) {
                imgView.setImageBitmap(rect);
            }
        }
    }

    @Override
    protected void onThumbnailChanged() {
        if (null != songAdapter) {
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Serializes access to the shared SessionPoolRegistry across the thumbnail fetch, onDestroy
     * and onSaveInstanceState.
     */
    private Object cacheLock = new Object();

    @Override
    public int getDuration() {
        // Reports 0 unless the service is bound and actually playing, so the controller shows no
        // duration while preparing, seeking or stopped.
        return (null != playerService && true == bound && playerService.isPlaying())
                ? playerService.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return (null != playerService && true == bound && playerService.isPlaying()) ? playerService
                .getCurrentPosition() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Always makes the view visible. enable=true leaves it non-clickable, which isProgressHidden
     * counts as hidden; enable=false makes it clickable, so it blocks touches underneath.
     */
    public void showProgress(boolean enable) {
        View progressView = findViewById(R.id.sflmusicplayer_progress);
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setClickable(!enable);
        }
    }

    @Override
    public boolean isPlaying() {
        // Unlike getDuration, also counts preparing and seeking as playing, so the controller
        // shows the playing state while a song buffers or seeks.
        return null != playerService
                && true == bound
                && (playerService.isPreparing() || playerService.isSeeking() || playerService.isPlaying());
    }

    @Override
    public boolean shouldAutoBind() {
        return false;
    }

    Id3LoadThread positionThread = new Id3LoadThread(this);

    AlbumPagerAdapter albumAdapter = null;
    Runnable reloadTask = new SearchResultsUpdater(this);
    View.OnClickListener clickListener = new SongItemClickListener(this);
    PlaylistAdapter songAdapter = null;
    Runnable hideProgressTask = new ShowProgressRunnable(this);
    Runnable showProgressTask = new HideProgressRunnable(this);

    Runnable refreshTask = new UpdateViewRunnable(this);
    Runnable resumeTask = new NotifyAdapterRunnable(this);
    Runnable seekTask = new PlayerRefreshRunnable(this);

    @Override
    public RepeatMode getRepeatMode() {
        // Null when no service is attached, so callers must handle a missing mode.
        return null == playerService ? null : playerService.getPlayMode();
    }

    @Override
    public boolean setRepeatMode(RepeatMode mode) {
        boolean succeeded = false;
        // Returns true only when the mode was passed to the service; a null mode or a missing
        // service leaves the mode unchanged.
        if (null != playerService && null != mode) {
            playerService.setPlayMode(mode);
            succeeded = true;
        }

        return succeeded;
    }

    @Override
    public boolean isShuffle() {
        return null == playerService ? false : playerService.isShuffle();
    }

    @Override
    public boolean setShuffle(boolean enabled) {
        boolean succeeded = false;
        // Without a service the shuffle flag cannot be stored, so false is returned.
        if (null == playerService) {

        } else {
            playerService.setShuffle(enabled);
            succeeded = true;
        }

        return succeeded;
    }

    Runnable drawerOpenTask = new SongInfoUpdater(this);
    Runnable drawerCloseTask = new ProgressRefresher(this);

    boolean destroyed = false;

    private ServiceConnection serviceConnection = new PlayerServiceConnection(this);

    PlaybackControl serviceListener = new PlaybackListener(this);

    /**
     * The tag last rendered by updateAlbumInfo. Comparing against it keeps the same tag from being
     * written to the caches again.
     */
    com.mpatric.mp3agic.Mp3File id3Tag = null;
    
    /**
     * Shows lyrics and album art from a parsed tag and writes them to the caches. For a proxied
     * path, the parsed server, token and file path replace the raw path as cache keys. The call
     * ends by remembering id3info so a repeat call skips cache writes.
     */
    void updateAlbumInfo(com.mpatric.mp3agic.Mp3File id3info, String filePath, ImageView albumImage, TextView lrcView) {
        if (null == id3info) {
            return;
        }

        String ptpId = "";
        String uid = AppPrefs.getInstance().getUserId();
        String targetFileId = (null == filePath) ? "" : filePath;

        FileRequestInfo fileInfo = playInfo;
        fileInfo.reset();
        if (null != filePath && !filePath.isEmpty()) {
            // Only a successful parse with a non-empty file id switches the keys to the remote
            // server and file path; otherwise the raw path is the key and ptpId stays empty,
            // meaning local.
            if (ResultCode.MRET_SUCCESS == fileInfo.parse(filePath)) {
                if (null != fileInfo.fileId && !fileInfo.fileId.isEmpty()) {
                    ptpId = playInfo.ptpServer;
                    uid = playInfo.token;
                    targetFileId = playInfo.filePath;
                }
            }
        }

        if (id3info.hasId3v2Tag()) {
            com.mpatric.mp3agic.ID3v2 baseTag = id3info.getId3v2Tag();
            if (null != lrcView) {
                String title = baseTag.getLyrics();
                if (null == title) {
                    title = "";
                }

                lrcView.setText(title);
                // Empty lyrics are shown as blank text but never cached, and nothing is cached
                // without a key.
                if (!title.isEmpty() && (!targetFileId.isEmpty())) {
                    lyricsCache.save(ptpId, targetFileId, "", title.getBytes(), true);
                }
            }

            if (null != albumImage) {
                byte[] imgData = baseTag.getAlbumImage();
                boolean isDefault = false;
                // A missing tag image is replaced by the media-store thumbnail only for local
                // files. isDefault is true whenever the tag had an image or the file is remote,
                // and only that case is written to the caches below.
                if (null == imgData && ptpId.isEmpty()) {
                    imgData = MediaUtils.getMediaThumbnailBytes(this, targetFileId, true);
                } else {
                    isDefault = true;
                }

                if (null != imgData && imgData.length > 0) {
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;

                        BitmapFactory.Options newOpts = new BitmapFactory.Options();
                        BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opts);
                        // Downsamples to about 320 px only when both sides exceed 320. For
                        // 1000x800 the factor is max(800/320, 1000/320) = max(2, 3) = 3; for
                        // 1000x300 it stays 1 because the height is not above 320.
                        if (opts.outWidth > 320 && opts.outHeight > 320) {
                            int be = Math.max(opts.outHeight / 320, opts.outWidth / 320);
                            newOpts.inSampleSize = be;// 设置采样率
                        } else {
                            newOpts.inSampleSize = 1;// 设置采样率
                        }

                        Bitmap imgBmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, newOpts);
                        // Caching happens only for a tag not seen on the previous call, with a
                        // non-empty key and an image from the tag or a remote file.
                        if (id3info != id3Tag && !targetFileId.isEmpty() && isDefault) {
                            // save to cache
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The full-size image goes to the album-jacket cache as PNG; the
                            // quality value 50 has no effect on PNG.
                            boolean result = imgBmp.compress(Bitmap.CompressFormat.PNG, 50, baos);
                            if (result) {
                                byte[] bytes = baos.toByteArray();
                                albumJacketCache.save(ptpId, targetFileId, "", bytes, false);
                            }

                            try {
                                baos.close();
                            } catch (Exception ex) {

                            }

                            // The row-thumbnail cache is pointed at this server's location before
                            // the existence check, so the check and save use the same folder.
                            albumCache.setLocation(null, ptpId);
                            if (!albumCache.contains(ptpId, targetFileId, "")) {
                                int h = imgBmp.getHeight();
                                int w = imgBmp.getWidth();
                                // Picks a sample factor that brings the larger side near 60 px,
                                // e.g. a decoded 333x333 image gives 333/60 = 5. Values of 1 or
                                // less decode at full size.
                                newOpts.inSampleSize = Math.max(h, w) / 60;
                                Bitmap thumbBmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, newOpts);
                                baos.reset();
                                if (thumbBmp.compress(Bitmap.CompressFormat.PNG, 50, baos)) {
                                    byte[] bytes = baos.toByteArray();
                                    albumCache.save(playInfo.ptpServer, playInfo.filePath, "", bytes,
                                            false);
                                }

                                thumbBmp.recycle();
                            }
                        }

                        albumImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        albumImage.setImageBitmap(imgBmp);
                    } catch (Exception ex) {

                        ex.printStackTrace();
                    } catch (OutOfMemoryError ex2) {

                        ex2.printStackTrace();
                    }

                } else {
                    // With no image bytes the bundled default album drawable is shown unscaled and
                    // centered.
                    albumImage.setScaleType(ImageView.ScaleType.CENTER);
                    Resources res = getResources();
                    albumImage.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.music_album_defult));
                }
            }
        } else {
            if (null != albumImage) {
                byte[] imgData = null;
                // Without an ID3v2 tag there is no cover or lyrics to read; only local files can
                // fall back to the media-store thumbnail.
                if (ptpId.isEmpty() && (!targetFileId.isEmpty())) {
                    imgData = MediaUtils.getMediaThumbnailBytes(this, targetFileId, true);
                }

                if (null != imgData && imgData.length > 0) {
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;

                        BitmapFactory.Options newOpts = new BitmapFactory.Options();
                        BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opts);
                        if (opts.outWidth > 320 && opts.outHeight > 320) {
                            int be = Math.max(opts.outHeight / 320, opts.outWidth / 320);
                            newOpts.inSampleSize = be;// 设置采样率
                        } else {
                            newOpts.inSampleSize = 1;// 设置采样率
                        }

                        Bitmap imgBmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, newOpts);

                        albumImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        albumImage.setImageBitmap(imgBmp);
                    } catch (Exception ex) {

                        ex.printStackTrace();
                    } catch (OutOfMemoryError ex2) {

                        ex2.printStackTrace();
                    }

                } else {
                    albumImage.setScaleType(ImageView.ScaleType.CENTER);
                    Resources res = getResources();
                    albumImage.setImageBitmap(BitmapFactory.decodeResource(res, R.drawable.music_album_defult));
                }
            }
        }

        id3Tag = id3info;
    }
    
    /**
     * Despite the query-like name, this opens the album drawer when it is closed and returns
     * whether a drawer exists. Before opening, the pager is moved to the service's current song so
     * the art matches what is playing.
     */
    @Override
    public boolean isAlbumArtShown() {
        boolean shown = false;
        if (null != albumDrawer) {
            shown = true;

            if (!albumDrawer.isOpened()) {
                if (null == playerService) {
                } else {
                    int last = playerService.getCurrentIndex();
                    int curr = albumPager.getCurrentItem();
                    if (curr != last) {
                        albumPager.setCurrentItem(last, true);
                    }
                }

                if (null != albumAdapter) {
                    albumAdapter.notifyDataSetChanged();
                }

                albumDrawer.animateOpen();
            }
        }

        return shown;
    }

    @Override
    public boolean isAlbumArtEnabled() {
        boolean shown = false;
        if (null != albumDrawer) {
            shown = true;
            if (albumDrawer.isOpened()) {
                albumDrawer.animateClose();
            }
        }

        return shown;
    }

    @Override
    public boolean isPlaylistShown() {
        return null != albumDrawer && albumDrawer.isOpened();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The jacket and lyrics caches are created before the layout, since updateAlbumInfo and
        // onPause write to them; the row-thumbnail cache uses the default location.
        albumJacketCache = new ThumbnailCache(getCacheDir(), "ALBUMJACKET");
        lyricsCache = new ThumbnailCache(getCacheDir(), "SONGLYRICS");

        // Preferences are loaded once per process here, because the remote fetch and the
        // mobile-data checks read them.
        if (!AppPrefs.getInstance().isInitialized()) {
            AppPrefs.getInstance().init(getApplicationContext());
            AppPrefs.getInstance().loadPersonalInfo();
        }

        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            density = metrics.density;
        } catch (Exception ex) {

        }

        // Starting the service before binding keeps it running after this activity unbinds in
        // onDestroy.
        Intent serviceIntent = new Intent(this, SFLBGService.class);
        startService(serviceIntent);

        this.onFetchDone();
        Intent intent = getIntent();
        if (null != intent) {
            musicUrl = TextUtil.nonNullOrDefault(intent.getStringExtra("MUSICURL"), "", false);
        }

        setContentView(R.layout.sflmusicplayer);

        albumCache = new ThumbnailCache(getCacheDir(), null);

        songList = (SFLDraggableListView) findViewById(R.id.sflmusicplayer_songlist);
        albumDrawer = (SlidingDrawer) findViewById(R.id.sflmusicplayer_albumview);
        albumPager = (ViewPager) findViewById(R.id.sflmusicplayer_albumviewcontent);

        songAdapter = new PlaylistAdapter(this, songList);

        songList.setVisibility(View.VISIBLE);

        albumAdapter = new AlbumPagerAdapter(this, this);

        if (null != albumDrawer) {
            albumDrawer.setOnDrawerOpenListener(new DrawerOpenHandler(this));
        }

        listEditButton = findViewById(R.id.sflmusicplayer_listedit);
        listEditDoneButton = findViewById(R.id.sflmusicplayer_listeditdone);
        exitButton = findViewById(R.id.sflmusicplayer_exit);
        deleteButton = findViewById(R.id.sflmusicplayer_listdel);
        equalizerButton = findViewById(R.id.sflmusicplayer_equalizer);

        listEditButton.setOnClickListener(new ViewModeOnClickListener(this));

        listEditDoneButton.setOnClickListener(new ViewModeOffClickListener(this));
        exitButton.setOnClickListener(new ShowControlsClickListener(this));
        deleteButton.setOnClickListener(new ShowSongListClickListener(this));
        equalizerButton.setOnClickListener(new EqualizerClickListener(this));

        // Binding is asynchronous; playerService stays null until the connection callback runs, so
        // everything in this activity must tolerate a missing service.
        if (null == bindIntent) {
            bindIntent = new Intent(this, SFLBGService.class);
        }

        if (!bound) {
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The controller is set up after the layout exists. The ID3 loading thread is a daemon so
        // it cannot keep the process alive, and onDestroy stops it through quit.
        initMediaController();
        positionThread.setDaemon(true);
        positionThread.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        System.out.println("############## SFLMusicPlayerActivity Destory : "
                );
        // The flag is set first so work still running on other threads can see that the activity
        // is going away.
        destroyed = true;
        positionThread.quit();
        
        if(null != mediaController)
            mediaController.hide();
        // Settings are saved and the listener cleared before unbinding, so the service stops
        // calling back into a dead activity. A song still seeking is stopped outright.
        if (null != playerService) {
            playerService.saveSettings();
            playerService.setListener(null);
            if (playerService.isSeeking()) {
                playerService.stopPlayback();
            }
        }

        if (bound) {
            unbindService(serviceConnection);
        }

        // Trims the session-pool registry down to 1 so pooled connections do not outlive the
        // screen.
        synchronized (cacheLock) {
            SessionPoolRegistry.getInstance().shrink(1);
        }
    }

    public void onGoBackBtnClick(View backBtn) {
        startRequest(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // Back is always consumed: it first closes an open album drawer (posting drawerCloseTask
        // 200 ms later when a controller exists), else leaves edit mode, else calls
        // startRequest(false).
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            IoUtils.reportMessage("SFLMusicPlayerActivity : back key pressed");
            if (null != albumDrawer && albumDrawer.isOpened()) {
                albumDrawer.animateClose();
                if (null != mediaController) {
                    handler.postDelayed(drawerCloseTask, 200L);
                }

                processed = true;
            } else if (null != songAdapter && songAdapter.isEditMode()) {
                // Leaving edit mode is skipped while the blocking progress view is up, so back
                // cannot interrupt that work.
                if (isProgressHidden()) {
                    listEditDoneButton.performClick();
                }
                
                processed = true;
            } else {
                startRequest(false);
                processed = true;
            }
        } else {
            processed = super.onKeyDown(keyCode, event);
        }

        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Builds the notification artwork when the screen is left, using the first source that
        // yields bytes: the loader's cache, the album-jacket cache, then the local media thumbnail
        // or, for remote songs, the ID3 tag.
        if (null != playerService) {
            String filePath = playerService.getCurrentSongKey();

            FileRequestInfo fileInfo = playInfo;
            fileInfo.reset();

            String ptpId = "";
            String uid = AppPrefs.getInstance().getUserId();
            String targetFileId = (null == filePath) ? "" : filePath;
            if (null != filePath && !filePath.isEmpty()) {
                if (ResultCode.MRET_SUCCESS == fileInfo.parse(filePath)) {
                    if (null != fileInfo.fileId && !fileInfo.fileId.isEmpty()) {
                        ptpId = playInfo.ptpServer;
                        uid = playInfo.token;
                        targetFileId = playInfo.filePath;
                    }
                }
            }

            byte[] imgData = null;
            Bitmap albumImage = null;
            try {
                ThumbnailCache cache = getThumbnailTask(ptpId, targetFileId);
                // When no loader cache exists for this song, the album-jacket cache is read
                // directly.
                if(null == cache)
                    cache = albumJacketCache;
                if(null != cache)
                {
                    // The loader's workers move its cache between folders, so the cache is pointed
                    // at this track's folder again and read under its lock.
                    synchronized (cache) {
                        if (cache != albumJacketCache) getThumbnailTask(ptpId, targetFileId);
                        imgData = cache.load(ptpId, targetFileId, "");
                    }
                    if((null == imgData || 0 == imgData.length) && cache != albumJacketCache)
                    {
                        imgData = albumJacketCache.load(ptpId, targetFileId, "");
                    }
                }else           
                    imgData = null;

                if (null == imgData || 0 == imgData.length) {
                    if (ptpId.isEmpty()) {
                        imgData = MediaUtils.getMediaThumbnailBytes(this, targetFileId, true);
                    } else {
                        // For a proxied stream the tag is read from a local file named after the
                        // quality parameter plus ".id3", as resolved by ProxyUrlManager. Any other
                        // remote path is opened as given.
                        String quality = ProxyUrlManager.extractQualityParam(filePath);
                        String srcPath = filePath;
                        if (null != quality && !quality.isEmpty()) {
                            srcPath = ProxyUrlManager.getInstance()
                                    .resolveFile(quality + ".id3").getAbsolutePath();
                        }

                        com.mpatric.mp3agic.Mp3File id3info = new com.mpatric.mp3agic.Mp3File(srcPath);
                        if (id3info.hasId3v2Tag()) {
                            com.mpatric.mp3agic.ID3v2 baseTag = id3info.getId3v2Tag();
                            if (null != baseTag) {
                                imgData = baseTag.getAlbumImage();

                                // Cover and lyrics found this way are cached under the same keys
                                // updateAlbumInfo uses, so later reads find them.
                                if (null != imgData && imgData.length > 0) {
                                    if (null != albumJacketCache) {
                                        albumJacketCache.save(ptpId, targetFileId, "", imgData, false);
                                        String lyrics = baseTag.getLyrics();
                                        if (null != lyrics && (!lyrics.isEmpty())) {
                                            lyricsCache.save(ptpId, targetFileId, "", lyrics.getBytes(), false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }catch (OutOfMemoryError ex2) {

                ex2.printStackTrace();
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            try {
                if (null != imgData && imgData.length > 0) {
                    BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opts);
                    // Notification art is downsampled toward 72 px only when both sides exceed 72.
                    // For 500x400 the factor is max(400/72, 500/72) = max(5, 6) = 6.
                    if (opts.outWidth > 72 && opts.outHeight > 72) {
                        int be = Math.max(opts.outHeight / 72, opts.outWidth / 72);

                        newOpts.inSampleSize = be;// 设置采样率
                    } else {
                        newOpts.inSampleSize = 1;// 设置采样率
                    }

                    albumImage = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, newOpts);
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }catch (OutOfMemoryError ex2) {

                ex2.printStackTrace();
            }

            try {
                // If nothing decoded, the default album drawable is used with the same 72 px
                // sampling; opts still has inJustDecodeBounds set, so the first decode only
                // measures it.
                if (null == albumImage) {

                    Resources res = getResources();
                    BitmapFactory.decodeResource(res, R.drawable.music_album_defult, opts);
                    if (opts.outWidth > 72 && opts.outHeight > 72) {
                        int be = Math.max(opts.outHeight / 72, opts.outWidth / 72);

                        newOpts.inSampleSize = be;// 设置采样率
                    } else {
                        newOpts.inSampleSize = 1;// 设置采样率
                    }

                    albumImage = BitmapFactory.decodeResource(res, R.drawable.music_album_defult, newOpts);
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }catch (OutOfMemoryError ex2) {

                ex2.printStackTrace();
            }

            // The notification title is the base name of the cache key, i.e. the remote file path
            // for proxied songs.
            playerService.updateNotification(albumImage, TextUtil.baseName(targetFileId));
            System.out.println("############## SFLMusicPlayerActivity Pause : "
                    );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the controller again on return; a null controller is skipped.
        if(null != mediaController)
            mediaController.show(0);
        
        if (null != playerService) {
            playerService.refreshNotification();
        }
        
        onMessageReceived("", "");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved-state hook trims the session-pool registry in the same way onDestroy does.
        synchronized (cacheLock) {
            SessionPoolRegistry.getInstance().shrink(1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A song still preparing is stopped. One that has been seeking for more than 30000 ms since
     * the last seekTo is also stopped. Any other state pauses and sets pendingSeek so play resumes
     * instead of restarting.
     */
    @Override
    public void pause() {
        if (null != playerService) {
            if (playerService.isPreparing()) {
                playerService.stopPlayback();
            } else {
                // Example: after seekTo at time T, a pause at T+31000 while still seeking stops
                // playback; at T+20000 it only pauses. lastPlayTime 0 means no seek was ever
                // timed, so this branch cannot stop playback.
                if (playerService.isSeeking() && lastPlayTime > 0L
                        && (30000L < NetUtil.unsignedDiff(lastPlayTime, NetUtil.currentMillis()))) {
                    playerService.stopPlayback();
                } else {
                    pendingSeek = true;
                    playerService.pausePlayback();
                }
            }
        }
    }

    @Override
    public void play() {
        if (null != playerService) {
            // After a pause, play resumes the same position. Otherwise it moves to the next song
            // when none is selected, or reselects the current one after the mobile-data check.
            if (pendingSeek) {
                playerService.resumePlayback();
                pendingSeek = false;
            } else {
                String filePath = playerService.getCurrentSongKey();
                if (null == filePath || filePath.isEmpty()) {
                    playerService.moveToNext();
                } else if (null != filePath) {
                    String quality = ProxyUrlManager.extractQualityParam(filePath);
                    if (null != quality && !quality.isEmpty()) {
                        // Proxied streams on mobile data without permission ask for confirmation
                        // instead of playing. The dialog's OK listener takes over from there, and
                        // cancel does nothing.
                        if (!AppPrefs.getInstance().isUseMobileNetwork()
                                && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.notify)
                                    .setMessage(R.string.usemobilenetwork_confirm_msg)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.ok,
                                            new ExitConfirmListener(this))
                                    .setNegativeButton(R.string.cancel, null).show();
                            return;
                        }
                    }

                    playerService.selectSong(playerService.getCurrentIndex());
                }

                // When playback does not start, a song left preparing or seeking is stopped so the
                // service is not stuck half-started.
                if (isServicePlaying()) {
                    showProgress(true);
                } else {
                    if (playerService.isPreparing() || playerService.isSeeking()) {
                        playerService.stopPlayback();
                    }
                }
            }
        }
    }

    Runnable updateTask = new PlayButtonEnabler(this);
    private Runnable dismissTask = new PlayButtonDisabler(this);

    @Override
    public void onMessageReceived(String targetStr, String msgStr) {
        
    }
}
