/*
 * Runs off the UI thread to queue audio files as tasks through the activity's bound service, then
 * posts a PlaylistResultRunnable on the UI thread with the final code and whether anything was
 * queued. With checkOnly false it walks the given list and queues each non-directory audio path.
 * With checkOnly true it queries the current album and queues album files whose names are absent
 * from the list, letting SelectionHelper stop the loop between items. Both paths bind the service
 * first and release it in a finally block.
 */
package net.zenvalin.android.client.view;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AudioArtistQuery;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.TransferHandler;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

/**
 * 将音频文件加入任务队列的后台线程
 * 
 */
class FileScanThread extends Thread {
    FileScanThread(SFLLocalContentListActivity contentActivity, List<FileEntryResponse> fileList, boolean albumMode, boolean recursiveFlag) {
        activity = contentActivity;
        files = fileList;
        checkOnly = albumMode;
        recursive = recursiveFlag;
    }

    @Override
    public void run() {
        // retCode is held as an int code and turned back into a ResultCode only when the result is
        // posted.
        int retCode = ResultCode.MRET_SUCCESS.getCode();
        boolean added = false;
        try {
            // A media type other than audio, including a null one defaulted to empty, or a null
            // list ends with MRET_ERR_INVALID_STATE; the return still runs the outer finally, so a
            // result is posted.
            if (!"audio".equals(TextUtil.nonNullOrDefault(activity.mediaType, "", false))
                    || files == null) {
                retCode = ResultCode.MRET_ERR_INVALID_STATE.getCode();
                return;
            }
            ResultCode result;
            if (!checkOnly) {
                ResultCode success = ResultCode.MRET_SUCCESS;
                result = activity.bindAndWaitService(recursive);
                if (success == result) {
                    try {
                        // Loops until index reaches the list size; null entries, directories and
                        // non-audio paths are skipped without changing retCode.
                        for (int index = 0;; index++) {
                            if (index >= files.size()) {
                                break;
                            }
                            FileEntryResponse entry = (FileEntryResponse) files.get(index);
                            if (entry != null) {
                                if (FileType.TYPE_DIR != entry.getState()) {
                                    String path = entry.getName();
                                    if (FileUtils.isAudioFile(path)) {
                                        success = ResultCode.MRET_SUCCESS;
                                        result = activity.queueTaskItem(path);
                                        if (success == result) {
                                            added = true;
                                        } else {
                                            // Cancellation is recorded and stops the scan at once;
                                            // MRET_ERR_EXIST_ALREADY counts as added and resets
                                            // retCode to success; any other error is kept only if
                                            // no error is recorded yet. Trace: results fail A,
                                            // exists, fail B leave retCode as A, then success,
                                            // then B.
                                            if (ResultCode.MRET_ERR_CANCELED == result) {
                                                retCode = result.getCode();
                                                break;
                                            }
                                            if (ResultCode.MRET_ERR_EXIST_ALREADY == result) {
                                                added = true;
                                                retCode = ResultCode.MRET_SUCCESS.getCode();
                                            } else if (retCode == ResultCode.MRET_SUCCESS.getCode()) {
                                                retCode = result.getCode();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        // The service is released even when queueing throws; the exception then
                        // reaches the outer catch and becomes MRET_ERR_FAIL if no error was
                        // recorded.
                        activity.releaseService();
                    }
                } else {
                    // A failed bind is reported with its own code and nothing is queued.
                    retCode = result.getCode();
                }
            } else {
                ResultCode success = ResultCode.MRET_SUCCESS;
                result = activity.bindAndWaitService(recursive);
                if (success == result) {
                    TransferHandler albumQuery = null;
                    try {
                        String albumId = activity.albumId;
                        // With no albumId nothing is queued and the result stays success with
                        // added false.
                        if (albumId != null) {
                            albumQuery = new AudioArtistQuery(albumId);
                            if (ResultCode.MRET_SUCCESS == albumQuery.prepare(activity, activity.getSelectedSortBy(), activity.isSelectedSortOrderAsc())) {
                                int count = albumQuery.getCount();
                                // Names already in the list go into a set so each album item is
                                // checked in constant time; a null entry in files throws here and
                                // ends as MRET_ERR_FAIL.
                                Set<String> listedNames = new HashSet<String>();
                                for (FileEntryResponse entry : files) {
                                    listedNames.add(entry.getName());
                                }
                                DirectoryEntryResponse item = new DirectoryEntryResponse();
                                // isFinished arms cancellation and clears the block flags before
                                // the loop, and isCancelled disarms it afterwards; the onFileDone
                                // and onFileFailed calls record MRET_SUCCESS as the helper's last
                                // result.
                                activity.selectionHelper.isFinished();
                                activity.selectionHelper.onFileDone(albumId, ResultCode.MRET_SUCCESS, 0, count);
                                int progress = 0;
                                for (int index = 0; index < count; index++) {
                                    if (ResultCode.MRET_SUCCESS == albumQuery.processItem(index, item)) {
                                        // onProgress turns false once commitIfArmed has blocked
                                        // sending, which ends the loop; progress counts only items
                                        // read while not blocked.
                                        if (activity.selectionHelper.onProgress(progress, count)) {
                                            progress++;
                                            if (!listedNames.contains(item.getName())) {
                                                File file = new File(item.getName());
                                                // Only existing regular files are queued, by
                                                // absolute path.
                                                if ((file.isFile()) && (file.exists())) {
                                                    success = ResultCode.MRET_SUCCESS;
                                                    result = activity.queueTaskItem(file.getAbsolutePath());
                                                    if (success == result) {
                                                        added = true;
                                                    } else if (ResultCode.MRET_ERR_CANCELED == result) {
                                                        retCode = result.getCode();
                                                        break;
                                                    }
                                                    if (ResultCode.MRET_ERR_EXIST_ALREADY == result) {
                                                        added = true;
                                                        retCode = ResultCode.MRET_SUCCESS.getCode();
                                                    } else if (retCode == ResultCode.MRET_SUCCESS.getCode()) {
                                                        retCode = result.getCode();
                                                    }
                                                }
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                                activity.selectionHelper.onFileFailed(albumId, ResultCode.MRET_SUCCESS, progress, count);
                                activity.selectionHelper.isCancelled();
                            }
                        }
                    } catch (Exception ex) {
                        // Errors in the album branch become MRET_ERR_FAIL unless an error code is
                        // already recorded; the finally then releases the service and finishes the
                        // album query.
                        ex.printStackTrace();
                        if (ResultCode.MRET_SUCCESS.getCode() == retCode) {
                            retCode = ResultCode.MRET_ERR_FAIL.getCode();
                        }
                    } finally {
                        activity.releaseService();
                        if (albumQuery != null) {
                            albumQuery.finish();
                        }
                    }
                } else {
                    retCode = result.getCode();
                }
            }
        } catch (Exception ex) {
            if (ResultCode.MRET_SUCCESS.getCode() == retCode) {
                retCode = ResultCode.MRET_ERR_FAIL.getCode();
            }
        } finally {
            // The UI-thread runnable is posted on every exit path, including the early return and
            // exceptions, and added decides whether the player opens.
            activity.runOnUiThread(new PlaylistResultRunnable(activity, ResultCode.fromCode(retCode), added));
        }
    }

    final SFLLocalContentListActivity activity;
    /** 文件列表 */
    private List<FileEntryResponse> files = null;
    /**
     * Passed to bindAndWaitService in both modes.
     */
    private boolean recursive = true;
    /** 为 true 时添加专辑中未在文件列表内的文件 */
    private boolean checkOnly = false;

}
