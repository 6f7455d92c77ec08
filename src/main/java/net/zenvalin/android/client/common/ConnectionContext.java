package net.zenvalin.android.client.common;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.DownloadTask;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * The body of one media response of the local proxy.
 * <p>
 * The file is fetched from the peer device into its cache file in the proxy's root directory,
 * once for all the requests of that file: a background download logs in to the device
 * (PtpCommPreparer) and runs a "get" of the path (DownloadTask), which writes straight into the
 * cache file. The body follows the cache file from the requested offset while it grows, so
 * playback starts before the download ends. The body stops when its session name (the streaming
 * session, or else the file) becomes reserved in ProxyUrlManager.
 */
class ConnectionContext extends AbstractHttpEntity {

    /** Download attempts per file before the error is reported. */
    private static final int MAX_ATTEMPTS = 3;
    /** Seconds between attempts. */
    private static final int RETRY_SECONDS = 2;
    /** A body gives up when the cache file did not grow for this long (ms). */
    private static final long STALL_MILLIS = 60000L;

    /** The fetch of one cache file, shared by the bodies that read it. */
    private static final class Download {
        final File file;
        volatile boolean finished = false;
        volatile ResultCode result = ResultCode.MRET_PENDING;

        Download(File file) {
            this.file = file;
        }
    }

    private static final Map<String, Download> downloads = new HashMap<String, Download>();

    // --- what PtpCommPreparer logs in with
    String userId;
    /** the user's own password, the key of the account login */
    String serverId;
    /** the device the file is on */
    String serialNo;
    String deviceKey;
    /** the session the user holds with the owner (DeviceInfoCache), required to start */
    Object sessionState;
    /** the device keys, kept by PtpCommPreparer after the first login */
    CachedSession cachedSession = null;
    /** the encryption key; PtpCommPreparer fetches it when empty */
    String password;
    /** the owner of the device */
    String targetId;
    /** the account server */
    String serverHost;
    int serverPort;
    /** the broker the channel to the device runs through */
    String localId;
    int remoteId;
    CancelCallback cancelChecker;

    // --- the running body
    /** the streaming session, or the file's id: when reserved, the body stops */
    String sessionName;
    Context appContext;
    /** runs execute */
    Runnable task;
    /** download attempts so far */
    final Counter count = new Counter();

    private final String filePath;
    private final File cacheFile;
    private final boolean reload;
    private final long offset;
    private final long length;
    private final boolean isVideo;
    private final String quality;
    private final String options;
    private final String subMarker;
    private final boolean live;
    private final boolean isSubtitle;
    private final String cacheKey;
    private Download download = null;

    /**
     * @param reload discard what the cache file holds and fetch it again
     * @param offset first byte of the body
     * @param length bytes after the first one (the range's end minus its start), or -1 for the rest
     */
    ConnectionContext(String acenterHost, int acenterPort, String brokerAddr, int brokerPort, String userId,
                      String userPassword, String srvAddr, String clientCode, String encKey, CachedSession sessionInfo,
                      String filePath, File cacheFile, boolean reload, long offset, long length, boolean isVideo,
                      String quality, String options, String subMarker, boolean live, boolean isSubtitle,
                      String cacheKey) {
        this.serverHost = TextUtil.nonNullOrDefault(acenterHost, "", false);
        this.serverPort = acenterPort;
        this.localId = TextUtil.nonNullOrDefault(brokerAddr, "", false);
        this.remoteId = brokerPort;
        this.userId = TextUtil.nonNullOrDefault(userId, "", false);
        this.serverId = TextUtil.nonNullOrDefault(userPassword, "", false);
        this.serialNo = TextUtil.nonNullOrDefault(srvAddr, "", false);
        this.deviceKey = this.serialNo;
        this.targetId = TextUtil.nonNullOrDefault(clientCode, "", false);
        this.password = TextUtil.nonNullOrDefault(encKey, "", false);
        this.sessionState = sessionInfo;
        this.filePath = TextUtil.nonNullOrDefault(filePath, "", false);
        this.reload = reload;
        this.offset = Math.max(0L, offset);
        this.length = length;
        this.isVideo = isVideo;
        this.quality = TextUtil.nonNullOrDefault(quality, "", false);
        this.options = TextUtil.nonNullOrDefault(options, "", false);
        this.subMarker = TextUtil.nonNullOrDefault(subMarker, "", false);
        this.live = live;
        this.isSubtitle = isSubtitle;
        this.cacheKey = TextUtil.nonNullOrDefault(cacheKey, "", false);

        // a subtitle is fetched into its own file beside the media's cache file
        File target = cacheFile;
        if (target != null && isSubtitle) {
            target = new File(target.getParentFile(), target.getName() + "." + TextUtil.fileExtension(this.filePath));
        }
        this.cacheFile = target;
        this.sessionName = !this.subMarker.isEmpty() ? this.subMarker
                : ProxyUrlManager.getInstance().fileIdOf(cacheFile);
        this.appContext = AppPrefs.getInstance().context;
        this.cancelChecker = new SessionCancelCallback(this);
        this.task = new OwnerRunnable(this);

        String mime = FileUtils.getMimeType(TextUtil.fileExtension(this.filePath));
        setContentType(mime != null ? mime : (isVideo ? "video/mp4" : "audio/mpeg"));
        setChunked(length < 0);
    }

    /**
     * Runs task after a delay: delay milliseconds when inMillis is not 0, else delay seconds. The
     * attempt is counted in count.
     */
    static void runTask(Runnable task, Counter count, int delay, int inMillis) {
        if (task == null) {
            return;
        }
        try {
            Thread.sleep((inMillis != 0) ? delay : delay * 1000L);
        } catch (InterruptedException e) {
            return;
        }
        if (count != null) {
            synchronized (count) {
                count.value++;
            }
        }
        task.run();
    }

    /** The last byte of the body when it is known, else the first. */
    long getRangeEnd() {
        if (length >= 0) {
            return offset + length;
        }
        Download d = download;
        if (d != null && d.finished && ResultCode.MRET_SUCCESS == d.result && d.file.length() > 0) {
            return d.file.length() - 1;
        }
        return offset;
    }

    private boolean isStopped() {
        return cancelChecker.isCancelled3();
    }

    /** Joins the download of the cache file, starting it when none runs. */
    private Download attach() {
        synchronized (downloads) {
            String key = cacheFile.getAbsolutePath();
            Download d = downloads.get(key);
            boolean usable = d != null && !reload
                    && (!d.finished || ResultCode.MRET_SUCCESS == d.result);
            if (!usable) {
                d = new Download(cacheFile);
                downloads.put(key, d);
                // the "get" refuses to write over an existing file
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                download = d;
                new StartThread(this).start();
            }
            download = d;
            return d;
        }
    }

    /** One attempt of the download; a failed one is tried again a few times. */
    void execute() {
        Download d = download;
        if (d == null || d.finished) {
            return;
        }
        ResultCode result = ResultCode.MRET_ERR_FAIL;
        FileTransferChannel comm = null;
        try {
            if (isStopped()) {
                result = ResultCode.MRET_ERR_CANCELED;
            } else {
                comm = new PtpCommPreparer(this).createSession(0);
                if (comm == null) {
                    result = ResultCode.MRET_ERR_NOT_CONNECTED;
                } else {
                    if (d.file.exists()) {
                        d.file.delete();
                    }
                    DownloadTask get = new DownloadTask(comm, filePath, d.file, false, 0, appContext, 0, 0, null);
                    get.setCancelChecker(cancelChecker);
                    get.execute();
                    Object response = get.getResponse();
                    if (response instanceof BaseResponse) {
                        result = ResultCode.fromCode(((BaseResponse) response).getResCode());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ResultCode.MRET_ERR_FAIL;
        } finally {
            if (comm != null) {
                comm.release();
            }
        }
        IoUtils.reportMessage("media proxy fetch of " + filePath + ": " + result);

        int attempts;
        synchronized (count) {
            attempts = count.value;
        }
        if (ResultCode.MRET_SUCCESS != result && ResultCode.MRET_ERR_CANCELED != result
                && attempts < MAX_ATTEMPTS && !isStopped()) {
            new TimedThread(this, RETRY_SECONDS).start();
            return;
        }
        d.result = result;
        d.finished = true;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public long getContentLength() {
        return (length >= 0) ? length + 1 : -1;
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public InputStream getContent() throws IOException {
        throw new UnsupportedOperationException("the media body is only written");
    }

    /** Writes the body from the cache file as the download fills it. */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (cacheFile == null) {
            throw new IOException("no cache file");
        }
        Download d = attach();
        long position = offset;
        long remaining = (length >= 0) ? length + 1 : -1;
        long lastProgress = System.currentTimeMillis();
        byte[] buffer = new byte[32 * 1024];
        RandomAccessFile in = null;
        try {
            while (remaining != 0) {
                if (isStopped()) {
                    throw new IOException("media stream stopped");
                }
                long available = d.file.length() - position;
                if (available > 0) {
                    if (in == null) {
                        in = new RandomAccessFile(d.file, "r");
                    }
                    in.seek(position);
                    int wanted = (int) Math.min(buffer.length, available);
                    if (remaining > 0) {
                        wanted = (int) Math.min(wanted, remaining);
                    }
                    int read = in.read(buffer, 0, wanted);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                        position += read;
                        if (remaining > 0) {
                            remaining -= read;
                        }
                        lastProgress = System.currentTimeMillis();
                    } else {
                        // the cache file was written again by a new attempt: open the new one
                        in.close();
                        in = null;
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            throw new IOException("interrupted");
                        }
                    }
                } else if (d.finished) {
                    if (ResultCode.MRET_SUCCESS != d.result && position == offset) {
                        throw new IOException("media fetch failed: " + d.result);
                    }
                    break;
                } else if (System.currentTimeMillis() - lastProgress > STALL_MILLIS) {
                    throw new IOException("media fetch stalled");
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        throw new IOException("interrupted");
                    }
                }
            }
            out.flush();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
