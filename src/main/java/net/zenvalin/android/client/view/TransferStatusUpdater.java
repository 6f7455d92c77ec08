/*
 * Polls the DownloadManager's current entry on the activity's handler and draws it into the
 * activity's task status area: a title, a detail line, a main and a sub progress bar, and OK or
 * cancel buttons. start posts the first run, and each run reposts itself every 500 ms while the
 * entry is ongoing, after 5 s when the record fails to load, or once more when a newer entry has
 * replaced the one shown. The chain ends when the status drawer is open, no entry exists, stop is
 * called, or a finished entry is shown with no newer one waiting. Fields keep the state from one
 * poll to the next.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import java.io.File;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProgressTracker;
import net.zenvalin.android.client.common.TaskState;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;
import app.archive.ResultCode;
import app.archive.TextUtil;

class TransferStatusUpdater implements Runnable {
    final SFLBaseExplorerActivity activity;

    /**
     * True while a polling chain is scheduled; start posts only when it is false, and run clears
     * it to end the chain.
     */
    private boolean running = false;
    /**
     * state.index seen on the previous poll, 0 before the first; a change marks the entry shown
     * before as finished.
     */
    private int lastTotal = 0;
    /**
     * Entry index drawn by the latest poll, which may lag state.index by one pass when an entry is
     * replaced.
     */
    private int currentCount = 0;
    private int lastFileIndex = 0;
    /**
     * Path shown for a multi entry, cached across polls; null forces a fresh lookup from the
     * record's first page.
     */
    private String currentPath = null;
    /**
     * Turns offset and size pairs into chunk counts for the progress bars.
     */
    private ProgressTracker speedMeter = new ProgressTracker();
    /**
     * Record reused by every poll and refilled by loadRecord.
     */
    private WaitSendInfo transfer = DownloadManager.getInstance().newRecord();
    /**
     * Created lazily and reused for every page fetch.
     */
    private MessageInfo fileInfo = null;
    /**
     * Refilled each poll by parsing the record's file name.
     */
    TransferCommand sendPathInfo = new TransferCommand();

    TransferStatusUpdater(SFLBaseExplorerActivity activity) {
        this.activity = activity;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void start() {
        // This guard keeps a second call from starting a parallel chain while one is active.
        if (!running) {
            running = true;
            activity.getHandler().post(this);
        }
    }

    /**
     * Posted callbacks are removed, so a later start() begins a single new polling chain.
     */
    public void stop() {
        running = false;
        // Resetting lastTotal makes the next chain treat its first entry as new rather than as a
        // replaced one.
        lastTotal = 0;
        activity.getHandler().removeCallbacks(this);
    }

    @Override
    public void run() {
        Resources res = activity.getResources();

        // An open drawer, or running cleared by stop, ends the chain here without reposting.
        if (running && !((SFLBaseExplorerActivity)activity).taskStatusDrawer.isOpened()) {
            TaskState state = DownloadManager.getInstance().getCurrentEntry();
            // No entry, or an index of 0 or less, hides the status area and resets so a later
            // start begins fresh.
            if (null != state && state.index > 0) {
                boolean completed = false;
                int current = state.index;
                // When the index changes after an earlier poll, this pass still shows the previous
                // entry, flagged completed, so its final result is drawn; e.g. lastTotal 3 and
                // state.index 4 give current 3 and completed true, and the next poll shows 4. On
                // the first poll lastTotal is 0, so the cached path is dropped instead.
                if (lastTotal != current) {
                    if (lastTotal > 0) {
                        current = lastTotal;
                        completed = true;
                    }
                    else {
                        currentPath = null;
                    }
                }
                currentCount = current;
                lastTotal = state.index;

                // On a failed load the poll is retried after 5 seconds, with lastTotal already
                // updated.
                if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().loadRecord((short) current, transfer))   //current == lastTotal, when not completed yet
                {
                    activity.getHandler().postDelayed(this, 5000);
                    return;
                }
                // progress and max are read here and used for the main bar further down.
                speedMeter.update(transfer.getOffset(), transfer.getFileSize());
                int progress = speedMeter.getProgressChunks();
                int max = speedMeter.getTotalChunks();

                StringBuffer text = new StringBuffer();
                StringBuffer details = new StringBuffer();
                // The record's file name is parsed as a command line; its type, path and file list
                // drive all the text below.
                sendPathInfo.parseLine(transfer.getFileName().trim());
                CommandType command = sendPathInfo.getType();

                // The text starts with the record's file path, followed by ">" and a tab only when
                // that path is non-empty.
                text.append(transfer.getFilePath());
                if (!transfer.getFilePath().isEmpty()) {
                    text.append(">\t");
                }
                if (sendPathInfo.isMulti() || sendPathInfo.isMultiList()) {
                    // For a multi send the first file name is joined to the command's path; an
                    // empty name shows the path alone.
                    if (CommandType.SENDFILE == command) {
                        currentPath = sendPathInfo.getFirstFileName();
                        if (!currentPath.isEmpty()) {
                            text.append(TextUtil.toNativeSeparators(TextUtil.joinPath(sendPathInfo.getPathName(), currentPath)));
                        }
                        else {
                            text.append(TextUtil.toNativeSeparators(sendPathInfo.getPathName()));
                        }
                    }
                    else {
                        if (null == fileInfo) {
                            fileInfo = DownloadManager.getInstance().newInfo();
                        }
                        // Other multi commands look up the first page's path once per entry and
                        // cache it, with the command's path as the fallback.
                        if (null == currentPath) {
                            transfer.loadPages(0);
                            if (transfer.fetchPageWith(fileInfo, false, false, true)) {
                                currentPath = fileInfo.getPath();
                            }
                            transfer.releasePages();
                        }
                        text.append(TextUtil.toNativeSeparators(TextUtil.nonNullOrDefault(currentPath, sendPathInfo.getPathName(), true)));
                    }
                }
                else {
                    text.append(TextUtil.toNativeSeparators(sendPathInfo.getPathName()));
                }

                // A completed entry drops the cached path so the next entry looks up its own.
                if (completed) {
                    currentPath = null;
                }

                // A zero resource id means no title string for this command, so its wire name is
                // shown instead.
                int resId = activity.getCommandTitleRes(sendPathInfo);
                if (0 != resId) {
                    activity.onNavTitleChanged(res.getString(resId));
                    // For SENDFILE the count is the command's file count, for other single
                    // commands the record's file size cast to int; one is subtracted so a multi
                    // entry with 4 files passes 3 to multifile_msg_f, and a count of 0 or 1 shows
                    // the text alone.
                    if (CommandType.SENDFILE == command || sendPathInfo.isSingle()) {
                        int currentFile;
                        if (CommandType.SENDFILE == command) {
                            currentFile = sendPathInfo.getFileCount();
                        }
                        else {
                            currentFile = (int) transfer.getFileSize();
                        }
                        if (currentFile > 0) {
                            currentFile -= 1;
                        }
                        if (sendPathInfo.isMulti() || sendPathInfo.isMultiList()) {
                            if (currentFile > 0) {
                                details.append(res.getString(R.string.multifile_msg_f, text.toString(), currentFile));
                            }
                            else {
                                details.append(text.toString());
                            }
                        }
                        else {
                            details.append(text.toString());
                        }

                        // With no offset and no size yet the entry shows as waiting; otherwise the
                        // raw offset and size are printed as plain numbers.
                        if (null != res && transfer.getOffset() <= 0 && transfer.getFileSize() <= 0) {
                            details.append(" ( ").append(res.getString(R.string.waiting)).append(" ) ");
                        } else {
                            details.append(" ( ").append(String.valueOf(transfer.getOffset())).append(" / ").append(String.valueOf(transfer.getFileSize())).append(" )");
                        }
                    }
                    else {
                        long progressField = transfer.getFileSize();
                        long offsetField = transfer.getOffset();
                        if (null != res && offsetField <= 0 && progressField <= 0) {
                            details.append(text.toString()).append(" ( ").append(res.getString(R.string.waiting)).append(" ) ");
                        }
                        else {
                            // MKFILE records print their offset and size as "%d secs" values;
                            // other commands print formatted file sizes.
                            if (CommandType.MKFILE == sendPathInfo.getType()) {
                                details.append(text.toString()).append(" ( ").append(String.format("%d secs", offsetField)).append(" / ").append(String.format("%d secs", progressField)).append(" )");
                            } else {
                                details.append(text.toString()).append(" ( ").append(MediaUtils.formatFileSize(offsetField)).append(" / ").append(MediaUtils.formatFileSize(progressField)).append(" )");
                            }
                        }
                    }
                }
                else {
                    activity.onNavTitleChanged(command.getWireName());
                    details.append(text.toString());
                    activity.setTaskText(details.toString());
                }
                activity.setTaskText(details.toString());

                ResultCode result = transfer.getLastResult();
                final int total = transfer.getTotalCount();
                // done means the offset has reached the total count; with total 0 any non-negative
                // offset counts as done, so the checks below also require total above 0.
                boolean done = transfer.getOffset() >= total;
                boolean pending = DownloadManager.getInstance().isEntryActive((int)transfer.getFileId());
                // An entry is ongoing if its last result is MRET_PENDING or DownloadManager still
                // lists its file id as active.
                if (ResultCode.MRET_PENDING == result || pending) {
                    //still ongoing
                    activity.setTaskBackground(0);
                    if (null != activity.taskOkButton) {
                        activity.taskOkButton.setVisibility(View.GONE);
                    }
                    if (null != activity.taskCancelButton) {
                        // MKFILE entries get no cancel button, and a paused transfer keeps the
                        // button disabled.
                        if (CommandType.MKFILE == command) {
                            activity.taskCancelButton.setVisibility(View.GONE);
                        }
                        else {
                            activity.taskCancelButton.setVisibility(View.VISIBLE);
                            activity.taskCancelButton.setEnabled(!transfer.isPaused());
                        }
                    }

                    // The next poll is scheduled before the display is finished, so every ongoing
                    // pass keeps the chain alive.
                    activity.getHandler().postDelayed(this, 500);

                    // An ongoing entry whose offset has reached a positive total shows as
                    // refreshing, with date and time taken from the record's remark, and its page
                    // count is reset.
                    if (0 < total && done) {
                        details.delete(0, details.length());
                        details.append(res.getString(R.string.status_refreshing));
                        activity.setTaskBackground(R.drawable.success_ic);
                        details.append(" \t ");

                        String[] dateTime = TextUtil.splitEightChars(transfer.getRemark());
                        details.append(TextUtil.formatKoreanDate(dateTime[0], ",", ".", ".")).append("  ").append(TextUtil.formatShortDate(dateTime[1], ":"));

                        activity.setSubTaskText(details.toString());
                        activity.setTaskStatusVisible(true);
                        if (0 < total && done) {
                            this.lastPageCount = 0;
                        }
                    }
                    else {
                        activity.setTaskMax(max);
                        activity.setTaskProgress(progress);
                        activity.setTaskProgressVisible(true);

                        // With a positive total, the page at the current offset is loaded to show
                        // the file now in progress; the page buffers are released after the fetch.
                        if (total > 0) {
                            if (null == this.fileInfo) {
                                fileInfo = DownloadManager.getInstance().newInfo();
                            }
                            int index = (int) transfer.getOffset();
                            transfer.loadPages(index);
                            if (transfer.fetchPageWith(fileInfo, false, false, true)) {

                                // When the page count changes from a known value, updatePageInfo
                                // receives the old count; the first value seen is only stored.
                                // E.g. 0 then 5 stores 5, and a later 7 reports 5 and stores 7.
                                if (0 == this.lastPageCount || this.lastPageCount != fileInfo.getPageCount()) {
                                    int p = this.lastPageCount;
                                    this.lastPageCount = fileInfo.getPageCount();
                                    if (0 != p) {
                                        DownloadManager.getInstance().updatePageInfo(transfer.getFileId(), p, fileInfo);
                                    }
                                }
                                details.delete(0, details.length());
                                long firstPacked = fileInfo.getFirstPacked();

                                long secondPacked = fileInfo.getSecondPacked();
                                // This local hides the field and holds the command's path, or an
                                // empty string.
                                String currentPath = TextUtil.nonNullOrDefault(sendPathInfo.getPathName(), "", true);
                                if (CommandType.SENDFILE == command) {
                                    details.append(res.getString(R.string.sendfile_recipient_label)).append(fileInfo.getPath());
                                }
                                else {
                                    String newPath = fileInfo.getPath();
                                    // Cuts the command's path and its separator off the file's
                                    // path; e.g. "/data/in" (8 chars) gives pos 9, so
                                    // "/data/in/a.txt" shows as "a.txt", and a trailing separator
                                    // is not skipped twice.
                                    int pos = currentPath.length() + (currentPath.endsWith(File.separator) ? 0 : 1);
                                    details.append(TextUtil.substringFrom(newPath, pos)).append(" ( ").append(MediaUtils.formatFileSize(secondPacked)).append(" / ").append(MediaUtils.formatFileSize(firstPacked)).append(" )");
                                }
                                activity.setSubTaskText(details.toString());
                                // progress and max were read earlier, so reusing speedMeter for
                                // the current file's packed sizes does not change the main bar in
                                // this pass.
                                if (fileInfo.getFirstPacked() > 0) {
                                    speedMeter.update(fileInfo.getSecondPacked(), fileInfo.getFirstPacked());
                                    activity.setSubTaskMax(speedMeter.getTotalChunks());
                                    activity.setSubTaskProgress(speedMeter.getProgressChunks());
                                }

                                // A completed entry, or a failed fetch below, clears lastPageCount
                                // so the next entry starts without an old count.
                                if (completed) {
                                    this.lastPageCount = 0;
                                }
                            }
                            else {
                                this.lastPageCount = 0;
                            }
                            transfer.releasePages();

                            activity.setSubTaskProgressVisible(true);
                            activity.setTaskStatusVisible(true);
                        }
                        else {
                            activity.setSubTaskProgressVisible(false);
                            activity.setTaskStatusVisible(false);
                        }
                    }
                }
                else {
                    // Finished entry: the progress bars are hidden and the result code picks the
                    // status text and icon.
                    activity.setTaskProgressVisible(false);
                    activity.setSubTaskProgressVisible(false);
                    details.delete(0, details.length());
                    if (ResultCode.MRET_SUCCESS == result) {
                        details.append(res.getString(R.string.status_success));
                        activity.setTaskBackground(R.drawable.success_ic);
                    }
                    else {
                        // MRET_ERR_DONE shows as a failure when the record has a positive page
                        // number, and as done otherwise.
                        if (ResultCode.MRET_ERR_DONE == result) {
                            int pageNo = transfer.getPageNumber();
                            details.append(res.getString(pageNo > 0 ? R.string.status_fail : R.string.status_done));
                            activity.setTaskBackground(pageNo > 0 ? R.drawable.failure_ic : R.drawable.success_ic);
                        }
                        else {
                            if (ResultCode.MRET_ERR_CANCELED == result) {
                                details.append(res.getString(R.string.status_canceled));
                                activity.setTaskBackground(R.drawable.cancel_ic);
                            }
                            else {
                                // MRET_ERR_PENDING shows the pending-error status alone when
                                // nothing is left to send; otherwise it reaches the last branch,
                                // which appends its code.
                                if (ResultCode.MRET_ERR_PENDING == result && (total <= 0 || done)) {
                                    details.append(res.getString(R.string.status_err_pending));
                                    activity.setTaskBackground(R.drawable.failure_ic);
                                }
                                else {
                                    if (ResultCode.MRET_PENDING == result) {
                                        details.append(res.getString(R.string.status_pending));
                                        activity.setTaskBackground(R.drawable.success_ic);
                                    }
                                    else {
                                        // Any other result shows the failure text followed by
                                        // "(code:" and its numeric code.
                                        details.append(res.getString(ResultCode.MRET_ERR_PENDING == result ? R.string.status_err_pending : R.string.status_fail)).append("(").append("code:").append(String.valueOf(result.getCode())).append(")");
                                        activity.setTaskBackground(R.drawable.failure_ic);
                                    }
                                }
                            }
                        }
                    }

                    details.append(" \t ");

                    String[] dateTime = TextUtil.splitEightChars(transfer.getRemark());
                    details.append(TextUtil.formatKoreanDate(dateTime[0], ",", ".", ".")).append("  ").append(TextUtil.formatShortDate(dateTime[1], ":"));

                    activity.setSubTaskText(details.toString());
                    activity.setTaskStatusVisible(true);
                    if (null != activity.taskCancelButton) {
                        activity.taskCancelButton.setVisibility(View.GONE);
                    }
                    if (null != activity.taskOkButton) {
                        activity.taskOkButton.setVisibility(View.VISIBLE);
                    }
                    // A successful entry fills the main bar to max; others keep the progress they
                    // reached.
                    activity.setTaskMax(max);
                    if (ResultCode.MRET_SUCCESS == result) {
                        activity.setTaskProgress(max);
                    }
                    else {
                        activity.setTaskProgress(progress);
                    }

                    // After a replaced entry's final state is drawn, one more poll picks up the
                    // new entry; otherwise the chain ends and lastTotal resets.
                    if (completed) {
                        activity.getHandler().postDelayed(this, 500);
                    }
                    else {
                        running = false;
                        lastTotal = 0;
                    }
                }
            }
            else {
                running = false;
                lastTotal = 0;
                activity.hideTaskStatus();
            }
        }
        else {
            running = false;
        }
    }

    /**
     * Page count of fileInfo seen on the last fetch, 0 when unknown; it supplies the old count to
     * updatePageInfo when the count changes.
     */
    private int lastPageCount;
}
