/*
 * Serves HTTP requests on a local proxy by turning a media URI into a remote file fetch. handle
 * reads the first Range header into an offset and a length, accepts only GET, HEAD and POST, maps
 * the decoded URI through ProxyUrlManager.lookupLocalUrl, and decodes the "ptp:" fields and the
 * file path from the result. When the server address, client code and path are all present, it
 * sets the status, builds a ConnectionContext from AppPrefs, the session cache and the parsed
 * fields, and sends that as the body. Otherwise it answers with a 404 HTML page.
 */
package net.zenvalin.android.client.common;

import android.text.TextUtils;

import app.archive.IoUtils;
import app.archive.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;

import net.zenvalin.store.StringHolder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

class MediaRequestHandler implements HttpRequestHandler {
    /**
     * Supplies the manager that resolves cache and offset files by file id, plus the cache key and
     * the toast task.
     */
    final LocalProxyServer server;

    public MediaRequestHandler(LocalProxyServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        long nReqOffset;
        long nReqLength2;
        boolean bHasRange;
        boolean bHasRange2 = false;
        long nReqOffset2 = 0;
        long nReqLength3 = -1;
        // Only the first "Range" header is used; its end is turned into a length
        Header[] headers = request.getHeaders("Range");
        if (headers != null) {
            int i = 0;
            while (true) {
                if (i >= headers.length) {
                    bHasRange = false;
                    nReqLength2 = -1;
                    nReqOffset = 0;
                    break;
                }
                if (headers[i].getName().equalsIgnoreCase("Range")) {
                    String sRange = headers[i].getValue();
                    String[] parts = sRange.split("=", 2);
                    // A value without "=" leaves the range unset, so the whole file is served.
                    if (parts.length >= 2) {
                        String sRange2 = parts[1];
                        // "bytes=100-199" gives offset 100 and end 199, stored as length 99.
                        // "bytes=100-" splits into just "100" because trailing empty strings are
                        // dropped, so the length stays -1, meaning open-ended.
                        String[] parts2 = sRange2.split("-");
                        if (parts2.length >= 2) {
                            try {
                                nReqLength3 = Long.parseLong(parts2[1].trim());
                            } catch (Exception e) {
                            }
                        } else {
                            nReqLength3 = -1;
                        }
                        if (parts2.length >= 1) {
                            bHasRange2 = true;
                            try {
                                nReqOffset2 = Long.parseLong(parts2[0].trim());
                            } catch (Exception ex) {
                                // A suffix range ("-N") needs the file's size, known only once it is
                                // fetched, so the range is ignored and the whole file is served.
                                bHasRange2 = false;
                                nReqLength3 = -1;
                            }
                        } else {
                            // A bare "-" splits into no parts, so a range from 0 with no end is
                            // still reported.
                            bHasRange2 = true;
                        }
                    }
                    // An end before the offset gives length 0 rather than a negative value, which
                    // would read as open-ended.
                    if (nReqLength3 < 0) {
                        nReqLength2 = nReqLength3;
                    } else if (nReqLength3 < nReqOffset2) {
                        nReqLength2 = 0;
                    } else {
                        nReqLength2 = nReqLength3 - nReqOffset2;
                    }
                    nReqOffset = nReqOffset2;
                    bHasRange = bHasRange2;
                    break;
                } else {
                    i++;
                }
            }
        } else {
            bHasRange = false;
            nReqLength2 = -1;
            nReqOffset = 0;
        }
        IoUtils.reportMessage(">>>>> nReqOffset : " + String.valueOf(nReqOffset) + ", nReqLength : " + String.valueOf(nReqLength2));
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            throw new MethodNotSupportedException(method + " method not supported");
        }
        String uri = request.getRequestLine().getUri();
        // A POST body is read in full, but only its size is logged and it does not shape the
        // response.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            byte[] entityContent = EntityUtils.toByteArray(entity);
            IoUtils.reportMessage("Incoming entity content (bytes): " + entityContent.length);
        }
        String decUri = URLDecoder.decode(uri);
        String szLower = decUri.toLowerCase();
        String szExt = TextUtil.fileExtension(decUri);
        // HLS is judged first from the URI's ending, so a playlist is never treated as a subtitle.
        boolean bIsHLS = szLower.endsWith("m3u8");
        boolean bIsSubtitle = !bIsHLS && (szLower.endsWith("smi") || szLower.endsWith("smil") || szLower.endsWith("sami") || szLower.endsWith("srt") || szLower.endsWith("vtt") || szLower.endsWith("usf") || szLower.endsWith("ass") || szLower.endsWith("ssa") || szLower.endsWith("sub") || szLower.endsWith("psb"));
        // The lookup result is split the way FileRequestInfo.parse splits a URI: the second "/"
        // segment holds the fields and the rest is the path.
        String szMedia = ProxyUrlManager.getInstance().lookupLocalUrl(decUri);
        String[] sChunks = szMedia.split("/", 3);
        String sProto = sChunks.length > 1 ? sChunks[1] : "";
        String sFilePath = sChunks.length > 2 ? sChunks[2] : "";
        String sFileId = "";
        String sFileName = "";
        String sClientCode = "";
        String sSrvAddr = "";
        String sMediaType = "";
        String sQuality = "medium";
        String options = "";
        String subMarker = "";
        String sLiveencoding = "";
        // A "ptp:" segment carries up to nine fields separated by ":;"
        if (sProto.toLowerCase().startsWith("ptp:")) {
            int index;
            int posMarker;
            String[] protocolHost = sProto.split(":", 2);
            String[] servers = protocolHost.length > 1 ? protocolHost[1].split(":;", 9) : new String[0];
            sClientCode = servers.length > 0 ? servers[0] : "";
            sSrvAddr = servers.length > 1 ? servers[1] : "";
            subMarker = servers.length > 2 ? servers[2] : "";
            sFileId = servers.length > 3 ? servers[3] : "";
            sFileName = servers.length > 4 ? servers[4] : "";
            sMediaType = servers.length > 5 ? servers[5] : "";
            sQuality = servers.length > 6 ? servers[6] : "medium";
            options = servers.length > 7 ? servers[7] : "";
            sLiveencoding = servers.length > 8 ? servers[8] : "";
            // Uses the same path rebuilding as FileRequestInfo.parse, but on local variables: a
            // named file replaces the last path element, and a trailing ":;marker" is cut from the
            // parent.
            if (!sFileName.isEmpty()) {
                String sParent = TextUtil.parentPath(sFilePath);
                if (subMarker != null && !subMarker.isEmpty() && (index = sParent.lastIndexOf(":;")) >= 0 && (posMarker = sParent.indexOf(subMarker, index)) >= 0) {
                    int posMarker2 = posMarker - 2;
                    sParent = sParent.substring(0, posMarker2);
                }
                if (!sParent.endsWith(File.separator)) {
                    sParent = sParent + File.separator;
                }
                sFilePath = sParent + sFileName;
            } else if (!sFilePath.isEmpty()) {
                String sBase = TextUtil.baseName(sFilePath);
                sFilePath = TextUtil.parentPath(sFilePath);
                String[] parts3 = sFilePath.split(":;", 2);
                if (parts3.length > 1 && parts3[1].equals(subMarker) && (posMarker = sBase.indexOf(subMarker)) >= 0 && subMarker.length() + posMarker < sBase.length()) {
                    String sParent2 = parts3[0];
                    sFileName = sBase.substring(subMarker.length() + posMarker);
                    if (!sParent2.endsWith(File.separator)) {
                        sParent2 = sParent2 + File.separator;
                    }
                    sFilePath = sParent2 + sFileName;
                }
            }
            // Subtitle requests pass the remote path to TextUtil.replaceExtension with the
            // extension of the decoded URI.
            if (bIsSubtitle) {
                sFilePath = TextUtil.replaceExtension(sFilePath, szExt, false);
            }
        }
        // A non-ptp URI leaves the server address and client code empty, so it always reaches the
        // 404 branch.
        if (!TextUtils.isEmpty(sSrvAddr) && !TextUtils.isEmpty(sClientCode) && !TextUtils.isEmpty(sFilePath)) {
            File fileCache = this.server.manager.resolveFile(sFileId);
            // Playlists are always served whole, whatever the Range header said.
            if (bIsHLS) {
                bHasRange = false;
            }
            // Subtitles without a range get no explicit status here and skip the stored offset.
            if (bHasRange) {
                response.setStatusCode(206);
            } else if (!bIsSubtitle) {
                // Read the stored start offset, then remove its file
                BufferedReader br = null;
                File offsetFile = this.server.manager.getOffsetFile(sFileId);
                try {
                    br = new BufferedReader(new FileReader(offsetFile));
                    String line = br.readLine();
                    // If the offset file is absent or unreadable, nReqOffset keeps 0 from the
                    // range step. The file is deleted only when it could be opened, so a stored
                    // offset serves one request.
                    nReqOffset = Long.parseLong(line);
                } catch (Exception e) {
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception e) {
                        }
                        offsetFile.delete();
                    }
                }
                response.setStatusCode(200);
            }
            CachedSession sessionInfo = DeviceInfoCache.getInstance().getSession(sClientCode);
            // For a video whose path update fails, the toast task is posted now and again 10
            // seconds later on ProxyUrlManager's handler.
            if ("video".equalsIgnoreCase(sMediaType) && !this.server.updatePath(sFileId)) {
                ProxyUrlManager.getInstance().handler.post(this.server.toastTask);
                ProxyUrlManager.getInstance().handler.postDelayed(this.server.toastTask, 10000L);
            }
            // Live encoding here needs an exact lowercase "liveencoding", unlike the
            // case-insensitive test in FileRequestInfo.
            ConnectionContext conn = new ConnectionContext(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort(), AppPrefs.getInstance().getBrokerAddress(), AppPrefs.getInstance().getBrokerPort(), AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), sSrvAddr, sClientCode, AppPrefs.getInstance().getEncryptionKey(), sessionInfo, sFilePath, fileCache, false, nReqOffset, nReqLength2, "video".equalsIgnoreCase(sMediaType), sQuality, options, subMarker, "liveencoding".equals(sLiveencoding), bIsSubtitle, this.server.cacheKey);
            if (bHasRange) {
                response.setHeader("Accept-Ranges", "bytes");
                String szRetRange = "bytes " + nReqOffset + "-" + String.valueOf(conn.getRangeEnd()) + "/*";
                response.setHeader("Content-Range", szRetRange);
            }
            try {
                // If attaching the entity fails, the error is only printed; the status stays set
                // and no body is sent.
                response.setEntity(conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // ErrorPageWriter writes the 404 page, using the looked-up media string as its
            // message.
            StringHolder szErrorMessage = new StringHolder();
            szErrorMessage.text = szMedia;
            response.setStatusCode(404);
            EntityTemplate body = new EntityTemplate(new ErrorPageWriter(this, szErrorMessage));
            body.setContentType("text/html; charset=UTF-8");
            response.setEntity(body);
            IoUtils.reportMessage("File " + szMedia + " not found");
        }
    }
}
