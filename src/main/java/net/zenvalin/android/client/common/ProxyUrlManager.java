package net.zenvalin.android.client.common;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.archive.TextUtil;

/**
 * The media URLs of the local proxy and the files behind them.
 * <p>
 * A media URL names a file on a peer device in the form that FileRequestInfo and
 * MediaRequestHandler read:
 * <pre>
 * http://127.0.0.1:PORT/ptp:TOKEN:;SERVER:;MARKER:;FILEID:;FILENAME:;video|audio:;QUALITY:;OPTIONS:;[liveencoding]/PATH
 * </pre>
 * TOKEN is the owner's user code, SERVER the device, FILEID the name of the local cache file (see
 * resolveFile), MARKER the streaming session (see createSessionDir, newStreamId). Such a URL is
 * handed to a player as a short local URL (toLocalUrl), "http://127.0.0.1:PORT/ID/FILENAME",
 * which the proxy maps back (lookupLocalUrl).
 * <p>
 * Names: an active name is a streaming session in use; a reserved name is one whose streams are
 * to stop (PtpInputStream and SessionCancelCallback poll isReservedName).
 */
public class ProxyUrlManager {

    private static final String LOCAL_HOST = "127.0.0.1";
    private static final String PTP_PREFIX = "ptp:";
    private static final String SEPARATOR = ":;";
    private static final String LIVE_ENCODING = "liveencoding";

    private static ProxyUrlManager instance = null;

    public static synchronized ProxyUrlManager getInstance() {
        if (instance == null) {
            instance = new ProxyUrlManager();
        }
        return instance;
    }

    /** Runs on the main thread: the proxy posts its notices here. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    private File rootDir = new File("");
    private LocalProxyServer server = null;
    private final Set<String> reservedNames = new HashSet<String>();
    private final Set<String> activeNames = new HashSet<String>();
    private final Map<String, String> localUrls = new HashMap<String, String>();
    private int nextId = 0;

    private ProxyUrlManager() {
    }

    //------------------------------------------------------------------------------------------------
    // server

    /** Starts the local proxy (once). Returns false when it can't listen. */
    public synchronized boolean start(Context context) {
        if (server != null && server.isRunning()) {
            return true;
        }
        server = new LocalProxyServer(this, context != null ? context.getApplicationContext() : null);
        if (!server.start()) {
            server = null;
            return false;
        }
        return true;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The port the proxy listens on, 0 while it is stopped. */
    public synchronized int getPort() {
        return (server != null) ? server.getPort() : 0;
    }

    /**
     * Deletes the cache files and session folders in the root directory and forgets the local
     * URLs and names. Anything still streaming stops.
     */
    public void cleanup() {
        synchronized (this) {
            reservedNames.addAll(activeNames);
            activeNames.clear();
            localUrls.clear();
        }
        File[] files = rootDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (isProxyFile(file)) {
                    FileUtils.deletePath(null, file, true, true, true, false, null);
                }
            }
        }
    }

    private boolean isProxyFile(File file) {
        String name = file.getName();
        return name.startsWith(SESSION_PREFIX) || name.startsWith(CACHE_PREFIX) || name.endsWith(OFFSET_SUFFIX);
    }

    //------------------------------------------------------------------------------------------------
    // files

    private static final String SESSION_PREFIX = "psess_";
    private static final String CACHE_PREFIX = "pcache_";
    private static final String OFFSET_SUFFIX = ".offset";

    /** Sets the directory of the cache files; a path that is not a directory is refused. */
    public synchronized boolean setRootDir(File dir) {
        if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
            rootDir = dir;
            return true;
        }
        return false;
    }

    public synchronized File getRootDir() {
        return rootDir;
    }

    /** The cache file of a media name, in the root directory. */
    public File getCacheFile(String name) {
        return new File(getRootDir(), CACHE_PREFIX + safeName(name));
    }

    /** The file a fileId of a media URL stands for (see buildPtpUrl): its cache file. */
    public File resolveFile(String fileId) {
        if (fileId == null || fileId.isEmpty()) {
            return null;
        }
        String name = TextUtil.baseName(fileId);
        return name.startsWith(CACHE_PREFIX) ? new File(getRootDir(), name) : getCacheFile(name);
    }

    /** The fileId a cache file stands for (the inverse of resolveFile), "" for null. */
    String fileIdOf(File cacheFile) {
        if (cacheFile == null) {
            return "";
        }
        String name = cacheFile.getName();
        return name.startsWith(CACHE_PREFIX) ? name.substring(CACHE_PREFIX.length()) : name;
    }

    /**
     * The file that holds the start offset of the next plain (not ranged) request for a fileId:
     * its first line is the offset in bytes. The proxy deletes it once read.
     */
    public File getOffsetFile(String fileId) {
        String name = TextUtil.baseName(fileId != null ? fileId : "");
        if (name.startsWith(CACHE_PREFIX)) {
            name = name.substring(CACHE_PREFIX.length());
        }
        return new File(getRootDir(), safeName(name) + OFFSET_SUFFIX);
    }

    private static String safeName(String name) {
        if (name == null) {
            return "";
        }
        return name.replace('/', '_').replace('\\', '_').replace(':', '_');
    }

    /** Creates a session folder for segment files and returns its name, or "" on failure. */
    public String createSessionDir() {
        String name;
        synchronized (this) {
            name = SESSION_PREFIX + Long.toHexString(System.currentTimeMillis()) + "_" + (++nextId);
        }
        File dir = new File(getRootDir(), name);
        if (!dir.mkdirs()) {
            return "";
        }
        addActiveName(name);
        return name;
    }

    /** Stops the streams of a session folder and deletes it. */
    public void releaseSessionDir(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        releaseStream(name);
        File dir = new File(getRootDir(), TextUtil.baseName(name));
        if (dir.getName().startsWith(SESSION_PREFIX)) {
            FileUtils.deletePath(null, dir, true, true, true, false, null);
        }
    }

    //------------------------------------------------------------------------------------------------
    // names

    /** A new streaming session id, active until releaseStream. */
    public String newStreamId() {
        String id;
        synchronized (this) {
            id = "stream" + Long.toHexString(System.currentTimeMillis()) + "_" + (++nextId);
        }
        addActiveName(id);
        return id;
    }

    /** Ends a streaming session: its streams stop. */
    public synchronized void releaseStream(String id) {
        if (id == null || id.isEmpty()) {
            return;
        }
        activeNames.remove(id);
        reservedNames.add(id);
    }

    public synchronized void addActiveName(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        reservedNames.remove(name);
        activeNames.add(name);
    }

    public synchronized boolean isActiveName(String name) {
        return name != null && activeNames.contains(name);
    }

    public synchronized void addReservedName(String name) {
        if (name != null && !name.isEmpty()) {
            reservedNames.add(name);
        }
    }

    public synchronized void removeReservedName(String name) {
        if (name != null) {
            reservedNames.remove(name);
        }
    }

    public synchronized boolean isReservedName(String name) {
        return name != null && !name.isEmpty() && reservedNames.contains(name);
    }

    //------------------------------------------------------------------------------------------------
    // URLs

    /**
     * The short local URL a player gets for a media URL: "http://127.0.0.1:PORT/ID/FILENAME".
     * Anything that is not a media URL comes back unchanged.
     */
    public String toLocalUrl(String url) {
        String path = toLocalPath(url, null);
        if (path == null || !isMediaPath(path)) {
            return url;
        }
        String id;
        synchronized (this) {
            id = null;
            for (Map.Entry<String, String> entry : localUrls.entrySet()) {
                if (entry.getValue().equals(path)) {
                    id = entry.getKey();
                    break;
                }
            }
            if (id == null) {
                id = "m" + (++nextId);
                localUrls.put(id, path);
            }
        }
        String fileName = TextUtil.baseName(path);
        return "http://" + LOCAL_HOST + ":" + getPort() + "/" + id + "/" + Uri.encode(fileName);
    }

    /** The URL a player or a playlist check is handed for a media URL (see toLocalUrl). */
    public String toProxyUrl(String url) {
        return toLocalUrl(url);
    }

    /** The URL the music player streams a playlist entry from (see toLocalUrl). */
    public String getStreamUrl(String url) {
        return toLocalUrl(url);
    }

    /**
     * The media form ("/ptp:.../PATH") of a decoded request path: a short local URL's path is
     * mapped back to the media URL it was made for (the handler takes a subtitle's extension from
     * the request itself); any other path comes back unchanged.
     */
    public String lookupLocalUrl(String requestPath) {
        if (requestPath == null) {
            return "";
        }
        String path = requestPath;
        String[] parts = TextUtil.trimChar(path, '/').split("/", 2);
        if (parts.length > 0) {
            String media;
            synchronized (this) {
                media = localUrls.get(parts[0]);
            }
            if (media != null) {
                return media;
            }
        }
        return path;
    }

    private static boolean isMediaPath(String path) {
        String[] chunks = path.split("/", 3);
        return chunks.length > 1 && chunks[1].toLowerCase(Locale.US).startsWith(PTP_PREFIX);
    }

    /**
     * The path of a media URL without its scheme and host ("/ptp:.../PATH"), so that it stays the
     * same when the proxy's port changes. With host, that host is put in front instead. A text
     * that is not a URL comes back unchanged.
     */
    public static String toLocalPath(String url, String host) {
        if (url == null) {
            return null;
        }
        String rest = url;
        int scheme = rest.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        rest = rest.substring(scheme + 3);
        int slash = rest.indexOf('/');
        String path = (slash >= 0) ? rest.substring(slash) : "/";
        return (host != null && !host.isEmpty()) ? host + path : path;
    }

    /**
     * The quality field of a media URL (or of its local form), or "" when the text is not one.
     */
    public static String extractQualityParam(String url) {
        String[] fields = ptpFields(url);
        return (fields != null && fields.length > 6) ? fields[6] : "";
    }

    private static String[] ptpFields(String url) {
        if (url == null) {
            return null;
        }
        String path = toLocalPath(url, null);
        if (!isMediaPath(path)) {
            // a short local URL of the proxy
            String mapped = getInstance().lookupLocalUrl(path);
            if (mapped == null || mapped.equals(path) || !isMediaPath(mapped)) {
                return null;
            }
            path = mapped;
        }
        String segment = path.split("/", 3)[1];
        return segment.substring(PTP_PREFIX.length()).split(SEPARATOR, 9);
    }

    /** "low", "medium", "high" or "original" (any case) to the quality; anything else is MEDIUM. */
    public static MediaQuality parseQuality(String text) {
        if (text != null) {
            for (MediaQuality quality : MediaQuality.values()) {
                if (quality.name().equalsIgnoreCase(text.trim())) {
                    return quality;
                }
            }
        }
        return MediaQuality.MEDIUM;
    }

    /** The quality field of a media URL: "low", "medium", "high" or "original". */
    public static String qualityToString(MediaQuality quality) {
        return (quality != null ? quality : MediaQuality.MEDIUM).name().toLowerCase(Locale.US);
    }

    /** The extension a cache file of the quality gets (the quality's name). */
    public static String getExtension(MediaQuality quality) {
        return qualityToString(quality);
    }

    /**
     * Builds a media URL (see the class comment).
     *
     * @param token    the owner's user code
     * @param server   the device
     * @param filePath the file's path on the device
     * @param fileId   the name of the local cache file
     * @param isVideo  video, else audio
     * @param marker   the streaming session, or ""
     * @param live     the device encodes while streaming
     * @param useHttps the callers' flag (true where a song is queued for the player); the URL is
     *                 the proxy's, plain http, as FileRequestInfo.parse reads it
     */
    public static String buildPtpUrl(String token, String server, String filePath, String fileId, boolean isVideo,
                                     MediaQuality quality, String options, String marker, boolean live,
                                     boolean useHttps) {
        String path = TextUtil.nonNullOrDefault(filePath, "", false);
        StringBuilder url = new StringBuilder();
        url.append("http://").append(LOCAL_HOST).append(':')
                .append(getInstance().getPort()).append('/')
                .append(PTP_PREFIX)
                .append(TextUtil.nonNullOrDefault(token, "", false)).append(SEPARATOR)
                .append(TextUtil.nonNullOrDefault(server, "", false)).append(SEPARATOR)
                .append(TextUtil.nonNullOrDefault(marker, "", false)).append(SEPARATOR)
                .append(TextUtil.nonNullOrDefault(fileId, "", false)).append(SEPARATOR)
                .append(TextUtil.baseName(path)).append(SEPARATOR)
                .append(isVideo ? "video" : "audio").append(SEPARATOR)
                .append(qualityToString(quality)).append(SEPARATOR)
                .append(TextUtil.nonNullOrDefault(options, "", false)).append(SEPARATOR)
                .append(live ? LIVE_ENCODING : "")
                .append('/').append(TextUtil.toUnixSeparators(path));
        return url.toString();
    }

    /** The same URL as buildPtpUrl. */
    public static String buildUrl(String token, String server, String filePath, String fileId, boolean isVideo,
                                  MediaQuality quality, String options, String marker, boolean live,
                                  boolean useHttps) {
        return buildPtpUrl(token, server, filePath, fileId, isVideo, quality, options, marker, live, useHttps);
    }
}
