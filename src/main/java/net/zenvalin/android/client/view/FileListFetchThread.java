/*
 * Background thread that builds one page of a directory listing for the activity, either from a
 * real folder or from a path inside an archive. run() fills the shared DirectoryListResponse,
 * sorts all entries with the comparator chosen at construction, and cuts out the requested window.
 * For real folders it also adds disk totals and per-folder share flags from the file service.
 * Progress and cancellation go through activity.uploadTask, which run() opens and closes around
 * the folder scan. The handler post at the end happens even after an exception, so the UI side
 * always runs on whatever the result holds.
 */
package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.FileInfo;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.SizeComparator;
import net.zenvalin.android.client.common.FileInfoDatabaseManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.TypeComparator;
import net.zenvalin.android.client.common.CreatedDateComparator;
import net.zenvalin.android.client.common.ModifiedDateComparator;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.client.common.NameComparator;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.KeyValueEntry;
import net.zenvalin.store.SortOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FileListFetchThread extends Thread {
    private String path = "";
    /**
     * Together with count, this is the window into the sorted list: offset is the first index kept
     * and count is the most entries kept. offset must stay within the list size, or subList in
     * run() throws.
     */
    private int offset = -1;
    private int count = -1;
    SortOrder sortOrder = SortOrder.SortNone;
    /**
     * Filled by run() and read by FileListResultUpdater on the handler thread after the post.
     */
    DirectoryListResponse result = new DirectoryListResponse();
    boolean ascending = true;
    private Comparator comparator = null;
    /**
     * Read once from preferences in the constructor, so a change made while the thread runs
     * applies only to the next fetch.
     */
    private boolean showHidden = false;
    String mediaType = null;
    final SFLLocalFSFileListActivity activity;

    FileListFetchThread(SFLLocalFSFileListActivity activity, String dirPath, int pos, int cnt, SortOrder order, boolean asc, String mediaType) {
        this.activity = activity;
        this.path = TextUtil.nonNullOrDefault(dirPath, "", true);
        this.offset = pos;
        this.count = cnt;
        this.sortOrder = order;
        this.ascending = asc;
        this.mediaType = mediaType;

        // Any order other than the four named here, SortNone included, falls back to name order.
        // ascending is passed to whichever comparator is built.
        if (SortOrder.SortByCDate == this.sortOrder) {
            comparator = new CreatedDateComparator(ascending);
        } else if (SortOrder.SortByMDate == sortOrder) {
            comparator = new ModifiedDateComparator(ascending);
        } else if (SortOrder.SortBySize == sortOrder) {
            comparator = new SizeComparator(ascending);
        } else if (SortOrder.SortByType == sortOrder) {
            comparator = new TypeComparator(ascending);
        } else {
            comparator = new NameComparator(ascending);
        }

        showHidden = AppPrefs.getInstance().isShowHiddenFile();
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {
        // Stays UTF-8 unless a stored charset is found for a zip archive. It is handed to the
        // updater even if the listing fails.
        String charsetName = "UTF-8";

        try {
            boolean audioOnly = false;
            boolean videoOnly = false;
            boolean photoOnly = false;

            // Matching ignores case. A mediaType other than audio, video or image sets no flag, so
            // no file is filtered out by type.
            if (mediaType != null) {
                audioOnly = mediaType.equalsIgnoreCase("audio");
                videoOnly = mediaType.equalsIgnoreCase("video");
                photoOnly = mediaType.equalsIgnoreCase("image");
            }

            // For example, "sdcard/Music" becomes "/sdcard/Music", so result.getDirPath() and the
            // paths joined below are absolute.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            result.setDirPath(path);
            File logicalDir = new File(path);
            // The phone's own folder: read and write as the file system allows; an archive reads only.
            result.setPermission((logicalDir.canRead() || ArchiveUtils.resolveArchiveFile(path) != null ? "r" : "") + (logicalDir.canWrite() ? "w" : ""));
            // Preset to success. Only the archive branch overwrites it later, so a folder scan
            // reports success even when it is stopped early.
            result.setResCode(ResultCode.MRET_SUCCESS.getCode());
            result.setStart(offset);

            if (!logicalDir.exists() || !logicalDir.isDirectory()) {
                // Not a directory: the path may point into an archive
                File archive = ArchiveUtils.resolveArchiveFile(logicalDir.getAbsolutePath());

                // If no archive resolves either, the result keeps the success code with no entries
                // added, and run() goes straight to the post.
                if (archive != null) {
                    KeyValueEntry entry = FileInfoDatabaseManager.getInstance().newEntry();

                    String ext = ArchiveUtils.getExtension(archive.getName());
                    entry.setKey(archive.getAbsolutePath());

                    // Only zip archives look up a stored charset, keyed by the archive's absolute
                    // path. When the lookup does not return success, charsetName stays UTF-8.
                    if (ext != null && ext.equals(ArchiveType.ZIP.getExtension())) {
                        if (ResultCode.MRET_SUCCESS == FileInfoDatabaseManager.getInstance().lookup(entry.getKey(), entry)) {
                            charsetName = entry.getValue();
                        }
                    }

                    // uploadTask receives the callbacks of this read, and its status becomes the
                    // result code further down.
                    FileInfo[] fileList = ArchiveUtils.listEntries(archive, path, charsetName, activity.uploadTask);

                    int idx = 0;
                    int dirIdx = 0;

                    if (null != fileList) {
                        // The total counts every entry returned, before paging.
                        result.setTotalCnt(fileList.length);

                        for (FileInfo info: fileList) {
                            idx++;
                            DirectoryEntryResponse item = new DirectoryEntryResponse();
                            item.setPath(info.name);
                            item.setCtime(TextUtil.formatCalendar(info.modified));
                            item.setMtime(item.getCtime());
                            int dotIndex1;

                            // Entries with the selected flag set are kept as folders with size -1.
                            // All others become files with their stored size.
                            if (info.selected) {
                                dirIdx++;
                                item.setSize(-1);
                                item.setThumbnail(false);
                                item.setShare(false);
                                item.setFileType(FileType.TYPE_DIR);
                            } else {
                                // The check dotIndex1 > 0 skips names with no dot and names whose
                                // only dot is the first character, so those entries get no MIME
                                // type.
                                dotIndex1 = item.getName().lastIndexOf('.');

                                if (dotIndex1 > 0) {
                                    String suffix = item.getName().substring(dotIndex1 + 1);
                                    String lowerSuffix = suffix.toLowerCase();
                                    // The extension is tried as written, then in lower case, then
                                    // in upper case. For example, "Clip.MP4" tries "MP4" first,
                                    // then "mp4".
                                    String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);

                                    if (mt == null) {
                                        mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerSuffix);
                                    }

                                    if (mt == null) {
                                        mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.toUpperCase());
                                    }

                                    if (mt != null) {
                                        item.setMimeType(mt);
                                    }
                                }

                                item.setSize(info.size);
                                item.setThumbnail(false);
                                item.setFileType(FileType.TYPE_FILE);
                            }

                            result.addItem(item);
                        }
                    }

                    // All entries are sorted before paging, so each page is a slice of one overall
                    // order.
                    Collections.sort(result.getList(), comparator);

                    // For example, offset 40, count 50 and 75 entries give endOffset 75, so the
                    // page holds 35 entries. An offset above the size makes subList throw, and the
                    // outer catch logs it.
                    int endOffset = offset + count;

                    if (endOffset > result.getList().size()) {
                        endOffset = result.getList().size();
                    }

                    result.setTotalDirCnt(dirIdx);

                    List<DirectoryEntryResponse> subList = result.getList().subList(offset, endOffset);
                    result.setList(subList);
                    // Uses the last status reported to uploadTask during listEntries, which is how
                    // a cancelled or failed archive read reaches the updater.
                    result.setResCode(activity.uploadTask.getStatus().getCode());

                    result.setLength(result.getList().size());
                }
            } else {
                // list() returns null when the folder can't be read. The code below then adds no
                // entries and reports a count of 0.
                String[] files = logicalDir.list();

                Calendar cal = Calendar.getInstance();
                int idx = 0;
                int dirIdx = 0;
                String busyPath = "";

                // When the location stored under this id loads, it marks one folder, whose
                // position is set to the same id further down.
                if (ResultCode.MRET_SUCCESS == StorageLocations.getInstance().load(1073741883, activity.fileInfo)) {
                    busyPath = activity.fileInfo.getPath();
                }

                // Opens the listener session and records a success status with the raw name count
                // before any entry is scanned.
                activity.uploadTask.isFinished();
                activity.uploadTask.onFileDone(logicalDir.getAbsolutePath(), ResultCode.MRET_SUCCESS, 0, files != null ? files.length : 0);

                if (files != null) {
                    boolean breaked = false;

                    for (String name : files) {
                        File file = new File(path, name);

                        // Media filtering drops only files; folders always pass. Null names skip
                        // the filter.
                        if (mediaType != null) {
                            if (name != null) {
                                if (audioOnly) {
                                    if (!FileUtils.isAudioFile(name)) {
                                        if (!file.isDirectory()) {
                                            continue;
                                        }
                                    }
                                } else if (videoOnly) {
                                    if (!FileUtils.isVideoFile(name)) {
                                        if (!file.isDirectory()) {
                                            continue;
                                        }
                                    }
                                } else if (photoOnly) {
                                    if (!FileUtils.isImageFile(name)) {
                                        if (!file.isDirectory()) {
                                            continue;
                                        }
                                    }
                                }
                            }
                        }

                        // Hidden entries are dropped after the media filter unless the preference
                        // allows them.
                        if (!showHidden && file.isHidden()) {
                            continue;
                        }

                        // This is the only cancellation check in the scan. idx is the number of
                        // entries kept so far, and it is passed together with the raw name count.
                        if (!activity.uploadTask.onProgress(idx, files.length)) {
                            breaked = true;
                            break;
                        }

                        idx++;
                        DirectoryEntryResponse item = null;

                        if (null == item) {
                            item = new DirectoryEntryResponse();
                        }

                        item.setPath(name);
                        // Both times come from lastModified(), since java.io.File exposes no
                        // creation time.
                        cal.setTimeInMillis(file.lastModified());
                        item.setCtime(TextUtil.formatCalendar(cal));
                        item.setMtime(item.getCtime());

                        // A folder's size is its child count. With a media type set, only matching
                        // files plus all subfolders count: for example, 3 mp3, 2 jpg and 1
                        // subfolder give 4 for audio. A null listing or any exception gives 0.
                        if (file.isDirectory()) {
                            dirIdx++;

                            try {
                                String[] items = file.list();

                                if (items != null) {
                                    if (mediaType != null) {
                                        int cnt = 0;

                                        for (String n1 : items) {
                                            if (n1 != null) {
                                                File f = new File(file, n1);

                                                if (audioOnly) {
                                                    if (!FileUtils.isAudioFile(n1)) {
                                                        if (!f.isDirectory()) {
                                                            continue;
                                                        }
                                                    }
                                                } else if (videoOnly) {
                                                    if (!FileUtils.isVideoFile(n1)) {
                                                        if (!f.isDirectory()) {
                                                            continue;
                                                        }
                                                    }
                                                } else if (photoOnly) {
                                                    if (!FileUtils.isImageFile(n1)) {
                                                        if (!f.isDirectory()) {
                                                            continue;
                                                        }
                                                    }
                                                }
                                                cnt++;
                                            }
                                        }

                                        item.setSize(cnt);
                                    } else {
                                        item.setSize(items.length);
                                    }
                                } else {
                                    item.setSize(0);
                                }
                            } catch (Exception e) {
                                item.setSize(0);
                            }

                            item.setThumbnail(false);
                            item.setShare(false);
                            item.setFileType(FileType.TYPE_DIR);

                            // The folder matching busyPath gets that id directly. Every other
                            // folder gets the id looked up for this account, server, base path and
                            // full path.
                            if (!busyPath.isEmpty() && busyPath.equals(TextUtil.joinPath(path, name))) {
                                item.setPosition(1073741883);
                            } else {
                                item.setPosition(StorageLocations.getInstance().lookupId(activity.getApp().getAccountId(), activity.getServerId(), activity.getBasePath(), TextUtil.joinPath(path, name)));
                            }
                        } else {
                            // Size is taken before the isFile() check, so entries that are neither
                            // a file nor a folder still carry length().
                            item.setSize(file.length());

                            if (file.isFile()) {
                                int dotIndex1 = item.getName().lastIndexOf('.');

                                if (dotIndex1 > 0) {
                                    String suffix = item.getName().substring(dotIndex1 + 1);
                                    String lowerSuffix = suffix.toLowerCase();
                                    String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);

                                    if (mt == null) {
                                        mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerSuffix);
                                    }

                                    if (mt == null) {
                                        mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.toUpperCase());
                                    }

                                    if (mt != null) {
                                        item.setMimeType(mt);
                                    }

                                    // Only these lowercase suffixes are flagged for thumbnails.
                                    // For example, "IMG.PNG" yields lowerSuffix "png" and
                                    // qualifies.
                                    if (lowerSuffix.equals("jpg") || lowerSuffix.equals("png") || lowerSuffix.equals("bmp") || lowerSuffix.equals("apk")) {
                                        item.setThumbnail(true);
                                    } else {
                                        item.setThumbnail(false);
                                    }
                                } else {
                                    item.setThumbnail(false);
                                }

                                item.setFileType(FileType.TYPE_FILE);
                            } else {
                                // An entry that is neither a file nor a folder, such as a path
                                // gone by the time it is checked, is kept as TYPE_UNKNOWN.
                                item.setThumbnail(false);
                                item.setFileType(FileType.TYPE_UNKNOWN);
                            }
                        }

                        result.addItem(item);
                    }

                    // A stopped scan reports the raw name count, a complete one the kept count.
                    // For example, with 100 names and 80 kept, the total is 80 when finished but
                    // 100 when stopped.
                    if (breaked) {
                        result.setTotalCnt(files.length);
                    } else {
                        result.setTotalCnt(idx);
                    }
                }

                Collections.sort(result.getList(), comparator);

                int endOffset = offset + count;

                if (endOffset > result.getList().size()) {
                    endOffset = result.getList().size();
                }

                result.setTotalDirCnt(dirIdx);

                // Before API 18, StatFs offers only int getters. Because blockSize is a long, the
                // product is computed in long: 4096 × 1,000,000 blocks is 4,096,000,000 bytes,
                // which is above int range.
                if (Build.VERSION.SDK_INT < 18) {
                    StatFs stat = new StatFs(logicalDir.getAbsolutePath());
                    long blockSize = stat.getBlockSize();
                    long blockCount = stat.getBlockCount();
                    long totalNum = blockSize * blockCount;
                    result.setTotalBytes(totalNum);
                    long availableBlocks = stat.getAvailableBlocks();
                    long availableNum = blockSize * availableBlocks;
                    result.setFreeBytes(availableNum);
                } else {
                    StatFs stat = new StatFs(logicalDir.getAbsolutePath());
                    long blockSize = stat.getBlockSizeLong();
                    long blockCount = stat.getBlockCountLong();
                    long totalNum = blockSize * blockCount;
                    result.setTotalBytes(totalNum);
                    long availableBlocks = stat.getAvailableBlocksLong();
                    long availableNum = blockSize * availableBlocks;
                    result.setFreeBytes(availableNum);
                }

                List<DirectoryEntryResponse> subList = result.getList().subList(offset, endOffset);

                if (null != subList) {
                    // Share flags are set only when the service is available. A null service
                    // leaves folders with the false set during the scan.
                    IPTPFileSvrService svrService = activity.waitForService();

                    if (null != svrService) {
                        try {
                            List<Integer> dirs = new ArrayList<>();
                            DirectoryEntryResponse item = null;
                            boolean bShare = false;

                            // Collects the page positions of entries whose getState() is TYPE_DIR,
                            // so a single checkFiles call covers every folder on the page.
                            for (int i = 0; i < subList.size(); i++) {
                                item = subList.get(i);

                                if (null != item) {
                                    if (FileType.TYPE_DIR == item.getState()) {
                                        dirs.add(i);
                                    }
                                }
                            }

                            String destPath = result.getDirPath();
                            String[] names = new String[dirs.size()];
                            boolean[] results = new boolean[dirs.size()];

                            // names and results run parallel to dirs. Each result starts as false,
                            // and each name is the folder's full path under the listed directory.
                            for (int i = 0; i < names.length; i++) {
                                bShare = false;
                                results[i] = bShare;

                                int pos = dirs.get(i);

                                if (pos >= 0 && pos < subList.size()) {
                                    item = subList.get(pos);

                                    if (null != item) {
                                        names[i] = TextUtil.joinPath(destPath, item.getName());
                                    }
                                }
                            }

                            // checkFiles fills results per name. If it throws, the empty catch
                            // leaves every share flag as it was.
                            svrService.checkFiles(names, results);

                            for (int i = 0; i < results.length; i++) {
                                int pos = dirs.get(i);

                                if (pos >= 0 && pos < subList.size()) {
                                    item = subList.get(pos);

                                    if (null != item) {
                                        item.setShare(results[i]);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                // The response now holds only the page, while the totals set earlier still
                // describe the whole folder.
                result.setList(subList);
                result.setLength(result.getList().size());

                // Records the final status and the kept count against the raw count.
                // isCancelled() then clears running, after which cancel() has no effect.
                activity.uploadTask.onFileFailed(logicalDir.getAbsolutePath(), ResultCode.MRET_SUCCESS, idx, files != null ? files.length : 0);
                activity.uploadTask.isCancelled();
            }
        } catch (Exception e) {
            // The failure is only logged, and the result keeps whatever was filled before the
            // exception.
            e.printStackTrace();
        }

        // Reached on every path, so the UI side always runs, with the charset chosen above.
        activity.getHandler().post(new FileListResultUpdater(this, charsetName));
    }
}
