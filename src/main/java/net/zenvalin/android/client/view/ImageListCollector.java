/*
 * Copies the image entries out of an already gathered result list into the shared SortedFileList
 * on a background thread. It then posts an ImageListUpdater to the activity's UI handler so the
 * pager is refreshed on the main thread. Only entries that are plain files and look like images
 * are kept. The updater is posted from a finally block, so it runs even when the copy throws.
 */
package net.zenvalin.android.client.view;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.client.common.FileListSorter;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.SortedFileList;
import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

/**
 * Gather the image entries from the previously collected results
 */
class ImageListCollector extends Thread {
    final SFLImageViewActivity activity;
    String folderPath = "";
    String query = "";
    FileListSorter fileList = null;

    public ImageListCollector(SFLImageViewActivity act, String dir, String url, FileListSorter collector) {
        activity = act;
        folderPath = TextUtil.nonNullOrDefault(dir, "", true);
        query = TextUtil.nonNullOrDefault(url, "", true);
        // A null collector falls back to the shared FileListSorter instance, so fileList is never
        // null when run starts.
        if (null == collector) {
            fileList = FileListSorter.getInstance();
        } else {
            fileList = collector;
        }
    }

    @Override
    public void run() {
        boolean foundItems = false;
        try {
            List<NamedTarget> resultList = fileList.getResults();
            if (null != resultList) {
                for (int i=0; i<resultList.size(); i++) {
                    NamedTarget nameTarget = resultList.get(i);
                    if (null != nameTarget) {
                        FileEntryResponse entry = nameTarget.getTarget();
                        // Null targets, null entries and any state other than exactly TYPE_FILE
                        // are skipped.
                        if (null != entry && FileType.TYPE_FILE == entry.getState()) {
                            String name = entry.getName();
                            String mimeType = TextUtil.nonNullOrDefault(entry.getMimeType(), "",true).toLowerCase();
                            // The extension is taken from a file URI built from the entry name and
                            // then mapped to a MIME type. Either step may give null, which becomes
                            // "" so the startsWith checks below cannot throw.
                            String tempExt = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(entry.getName())).toString());
                            String fileExt = "";
                            if (null != tempExt) {
                                fileExt = FileUtils.getMimeType(tempExt);
                            }
                            if (null == fileExt) {
                                fileExt = "";
                            }
                            // An entry is kept if any one test says image: its reported MIME type,
                            // the type mapped from its extension, or FileUtils.isImageFile on its
                            // name.
                            if (!mimeType.startsWith("image") && !fileExt.startsWith("image") && !FileUtils.isImageFile(name)) {
                                continue;
                            }
                            SortedFileList.getInstance().addEntry(entry.getMtime(), entry.getDeadline(), name);
                            foundItems = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // The code sent is MRET_SUCCESS even after an exception, and foundItems becomes the
            // updater's reposition flag.
            activity.uiHandler.post(new ImageListUpdater(activity, ResultCode.MRET_SUCCESS, foundItems, true));
        }
    }
}
