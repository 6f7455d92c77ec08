/*
 * Walks a directory tree breadth-first from a root path and streams every entry whose name matches
 * a glob pattern to the response handler. The glob is first turned into a case-insensitive regular
 * expression. run() lists one directory per pass and queues subdirectories that are not symbolic
 * links on pendingDirs. It then polls the next path until the queue is empty or the request is
 * cancelled. Matches go out in batches of up to 50, with totalResults carrying the running count
 * across batches and directories. A final response with the EOF code closes the stream.
 */
package net.zenvalin.android.clnt.command;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.store.FileInfo;
import net.zenvalin.store.FileType;

public class DirectoryListing extends CancellableRequest {
    private ListPhase phase = ListPhase.START;
    private int searchCursor = 0;
    /**
     * Running count of matches already sent, across every directory visited. It is used as the
     * start offset and total count of each batch.
     */
    private int totalResults = 0;
    private int maxResults = 0;
    /**
     * Set once pendingDirs has no further path to poll, which ends the do-while loop in run().
     */
    boolean finished = false;
    /**
     * Filled by StorageLocations.load; its name is compared with each matching directory to choose
     * that directory's position.
     */
    private FileInfo lastPathHolder = new FileInfo();
    /**
     * FIFO queue of directory paths still to list. Polling from the head gives breadth-first
     * order, and symbolic links are never queued, so a link cannot be followed.
     */
    private ArrayDeque pendingDirs = new ArrayDeque();
    private int rootDepth;
    private String rootPath;
    private String globPattern;

    /**
     * Root path and pattern pass through TextUtil.nonNullOrDefault with an empty default, so later
     * code can call methods on them without null checks.
     */
    public DirectoryListing(int rootDepth, String rootPath, String globPattern) {
        this.rootDepth = rootDepth;
        this.rootPath = TextUtil.nonNullOrDefault(rootPath, "", true);
        this.globPattern = TextUtil.nonNullOrDefault(globPattern, "", true);
    }

    /**
     * Builds the regex character by character: '*' becomes ".*", '?' becomes ".", and the listed
     * metacharacters are escaped. Each letter becomes a two-case class. For example "*.JPG" yields
     * `.*\.[Jj][Pp][Gg]`, which matches "photo.jpg". Null input returns the empty string.
     */
    protected String globToRegex(String globStr) {
        if(null != globStr) {
            final StringBuffer sb = new StringBuffer();

            char ch;
            for (int ix = 0; ix < globStr.length(); ++ix) {
                // A backslash and the character after it are copied as a pair, so the user's
                // escape passes into the regex unchanged. A lone trailing backslash ends the loop
                // and is dropped.
                if ('\\' == (ch = globStr.charAt(ix))) {
                    if (ix < (globStr.length() - 1)) {
                        sb.append(ch).append(globStr.charAt(++ix));
                    } else {
                        break;
                    }
                } else if ('*' == ch) {
                    sb.append(".*");
                } else if ('?' == ch) {
                    sb.append(".");
                } else if ('+' == ch) {
                    sb.append("\\+");
                } else if ('.' == ch) {
                    sb.append("\\.");
                } else if ('(' == ch) {
                    sb.append("\\(");
                } else if (')' == ch) {
                    sb.append("\\)");
                } else if ('[' == ch) {
                    sb.append("\\[");
                } else if (']' == ch) {
                    sb.append("\\]");
                } else if ('{' == ch) {
                    sb.append("\\{");
                } else if ('}' == ch) {
                    sb.append("\\}");
                } else if ('|' == ch) {
                    sb.append("\\|");
                } else {
                    // Characters whose upper and lower case are equal, such as digits or '_', are
                    // copied as-is. Letters get a "[Xx]" class, so matching ignores case without a
                    // Pattern flag.
                    char uch = Character.toUpperCase(ch);
                    char lch = Character.toLowerCase(ch);
                    if (uch == lch) {
                        sb.append(ch);
                    } else {
                        sb.append("[").append(uch).append(lch).append("]");
                    }
                }
            }
            return sb.toString();
        }
        return "";
    }
    @Override
    protected void run() {

        // One Calendar is reused for every entry; only its time is reset before each timestamp is
        // formatted.
        Calendar calendar = Calendar.getInstance();
        String rp = this.rootPath;
        String rx = globToRegex(globPattern);
        // An empty regex, from an empty or null pattern, skips the walk and takes the else branch,
        // which sends one empty success response.
        if(null != rx && !rx.isEmpty()) {
            Pattern gp = Pattern.compile(rx);
            String lpb = "";
            // A successful load supplies lpb, the remembered name; otherwise lpb stays empty, and
            // no directory gets the special position.
            if (ResultCode.MRET_SUCCESS == StorageLocations.getInstance().load(1073741883, this.lastPathHolder)) {
                lpb = this.lastPathHolder.getName();
            }
            int sz = 0;
            DirectoryListResponse rsp = null;
            do {
                File rd = new File(rp);
                rsp = new DirectoryListResponse();
                rsp.setResCode(ResultCode.MRET_SUCCESS.getCode());

                // When the path resolves to an archive file distinct from rd, ad stays non-null
                // and the listing branch below is skipped for this directory. Existence and
                // directory checks apply only to plain paths.
                File ad = ArchiveUtils.resolveArchiveFile(rd.getAbsolutePath());
                if (null == ad || ad.equals(rd)) {
                    ad = null;
                    if (!rd.exists()) {
                        rsp.setResCode(ResultCode.MRET_ERR_NO_EXIST.getCode());
                    } else if (!rd.isDirectory()) {
                        rsp.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
                    }
                }
                if (ResultCode.MRET_SUCCESS.getCode() != rsp.getResCode()) {
                    // rp is the very rootPath reference only on the first pass. An error there is
                    // reported and ends the request. An error on a queued subdirectory is not
                    // sent, and the walk moves on to the next queued path.
                    if(this.rootPath == rp) {
                        //-------- error on root path -----
                        super.handleResponse(rsp);
                        return;
                    }
                } else if (ad == null) {
                    String[] flst = rd.list();
                    rsp.setResCode(ResultCode.MRET_SUCCESS.getCode());
                    rsp.setStart(this.totalResults);
                    if (null != flst) {
                        // This total is provisional: every batch sent below overwrites it with the
                        // running totalResults.
                        rsp.setTotalCnt(flst.length);
                        DirectoryEntryResponse ilg = null;
                        for (String fn : flst) {
                            Matcher match = gp.matcher(fn);
                            File ed = new File(rd, fn);
                            // Non-matching entries are not reported, but their subdirectories are
                            // still queued. For example, with pattern "*.txt", a folder "docs" is
                            // searched even though "docs" itself does not match.
                            if (!match.matches()) {
                                try {
                                    if (!(fn.equals(".") || fn.equals(".."))) {
                                        if (ed.isDirectory()) {
                                            if (!FileUtils.isSymbolicLink(ed)) {
                                                this.pendingDirs.add(ed.getAbsolutePath());
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }

                            // ilg is nulled after each add, so every matching entry gets a fresh
                            // response object.
                            if (null == ilg) {
                                ilg = new DirectoryEntryResponse();
                            }
                            ilg.setPath(ed.getAbsolutePath());

                            if (ed.isDirectory()) {
                                try {
                                    // A directory's size is its child count. If list() fails or
                                    // returns null, the exception is swallowed and the size is
                                    // left unset.
                                    ilg.setSize((long) ed.list().length);
                                } catch (Exception e) {
                                }
                                ilg.setFileType(FileType.TYPE_DIR);
                                ilg.setThumbnail(false);
                                try {
                                    if (!(fn.equals(".") || fn.equals(".."))) {
                                        if (!FileUtils.isSymbolicLink(ed)) {
                                            // A matching directory is queued by the entry's name
                                            // value rather than by ed's absolute path, which the
                                            // non-matching branch uses. "." and ".." and symbolic
                                            // links are never queued.
                                            this.pendingDirs.add(ilg.getName());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The directory whose name equals the remembered lpb gets the same
                                // constant that was passed to load; every other directory gets an
                                // id from StorageLocations.lookupId.
                                if (!lpb.isEmpty() && lpb.equals(ilg.getName())) {
                                    ilg.setPosition(1073741883);
                                } else {
                                    ilg.setPosition(StorageLocations.getInstance().lookupId(AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getUserId(), "", ilg.getName()));
                                }
                            } else {
                                ilg.setSize(ed.length());
                                ilg.setFileType(ed.isFile() ? FileType.TYPE_FILE : FileType.TYPE_UNKNOWN);
                                // The extension is the text after the last '.', taken only when px
                                // > 0. A name like ".profile" therefore has no extension and no
                                // thumbnail.
                                int px = ilg.getName().lastIndexOf('.');
                                if (px > 0) {
                                    String en = ilg.getName().substring(px + 1);
                                    String lm = en.toLowerCase();
                                    // The MIME lookup tries the extension as written, then
                                    // lowercased, then uppercased. For "Photo.Jpg" this tries
                                    // "Jpg", "jpg" and "JPG" until one maps. An entry with no
                                    // match keeps no MIME type.
                                    String em = MimeTypeMap.getSingleton().getMimeTypeFromExtension(en);
                                    if (null == em) {
                                        em = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lm);
                                    }
                                    if (null == em) {
                                        em = MimeTypeMap.getSingleton().getMimeTypeFromExtension(en.toUpperCase());
                                    }
                                    if (null != em) {
                                        ilg.setMimeType(em);
                                    }
                                    // Thumbnails are flagged only for jpg, png and bmp, compared
                                    // case-insensitively through lm.
                                    if (lm.equals("jpg") || lm.equals("png") || lm.equals("bmp")) {
                                        ilg.setThumbnail(true);
                                    } else {
                                        ilg.setThumbnail(false);
                                    }
                                } else {
                                    ilg.setThumbnail(false);
                                }
                            }

                            // Both ctime and mtime come from lastModified(), because File exposes
                            // no creation time.
                            calendar.setTimeInMillis(ed.lastModified());
                            ilg.setCtime(TextUtil.formatCalendar(calendar));
                            ilg.setMtime(ilg.getCtime());
                            rsp.addItem(ilg);
                            ilg = null;
                            // When the batch reaches 50 entries it is sent with start set to the
                            // count before it and length 50. A fresh response then continues from
                            // the new total. For 120 matches in one directory the batches carry
                            // totals 50 and 100, and the tail of 20 brings the total to 120.
                            if ((rsp.getList().size() % 50) == 0) {
                                // fix total send count......
                                sz = rsp.getList().size();
                                this.totalResults += sz;
                                rsp.setLength(sz);
                                rsp.setTotalCnt(this.totalResults);
                                super.handleResponse(rsp);
                                rsp = new DirectoryListResponse();
                                rsp.setResCode(ResultCode.MRET_SUCCESS.getCode());
                                rsp.setStart(this.totalResults);
                                // Cancellation is checked only after a batch is sent, so an unsent
                                // partial batch is never lost by this break; the check at the end
                                // of the directory then leaves the outer loop.
                                if (this.isCancelled2()) {
                                    break;
                                }
                            }
                        }
                        // Sends the tail of fewer than 50 entries left after the loop, for example
                        // 20 of 120, with the same start, length and total rules as a full batch.
                        if (rsp.getList().size() > 0) {
                            sz = rsp.getList().size();
                            this.totalResults += sz;
                            rsp.setLength(sz);
                            rsp.setTotalCnt(this.totalResults);
                            super.handleResponse(rsp);
                            rsp = new DirectoryListResponse();
                            rsp.setResCode(ResultCode.MRET_SUCCESS.getCode());
                            rsp.setStart(this.totalResults);
                        }
                        if (this.isCancelled2()) {
                            break;
                        }
                    } else {
                        // A directory whose list() returns null sends nothing and is treated as
                        // empty.
                        rsp.setLength(0);
                        rsp.setTotalCnt(0);
                    }
                }
                // A null poll means the queue is exhausted and sets finished; otherwise the next
                // queued path becomes rp for another pass.
                rp = (String) this.pendingDirs.poll();
                if (null == rp) {
                    this.finished = true;
                }
            } while(!this.finished);
            // The last response object, whatever code it held, is reset to EOF and sent so the
            // handler knows the stream is complete, including after a cancellation.
            rsp.setResCode(ResultCode.MRET_EOF.getCode());
            super.handleResponse(rsp);
        } else {
            // An empty pattern answers with a single success response of zero start, length and
            // total, and no EOF response follows.
            final DirectoryListResponse rsp = new DirectoryListResponse();
            rsp.setResCode(ResultCode.MRET_SUCCESS.getCode());
            rsp.setStart(0);
            rsp.setLength(0);
            rsp.setTotalCnt(0);
            super.handleResponse(rsp);
        }
    }
}
