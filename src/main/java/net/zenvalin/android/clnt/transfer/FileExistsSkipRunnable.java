/*
 * Handles a local file that already exists for the current fileIndex of the task. Without a
 * Context, it records the file as failed with ERR_EXIST_ALREADY, updates the task's counters and
 * stats, clears statusText and releases the thread on waitLock. With a Context, it marks the file
 * PENDING and shows a dialog whose buttons are handled by the host's listeners. In that case this
 * runnable does not release the waiter; the listeners or skipDismissListener are left to do it.
 */
package net.zenvalin.android.clnt.transfer;

import java.util.Calendar;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.TransferStats;

class FileExistsSkipRunnable implements Runnable {
    final ExtractTaskAction host;

    FileExistsSkipRunnable(ExtractTaskAction host, boolean overwrite) {
        this.host = host;
        this.overwrite = overwrite;
    }

    @Override
    public void run() {
        MessageInfo msgInfo = DownloadManager.getInstance().newInfo();
        if (this.host.getHost().getContext() == null) {
            // If the file info does not load, nothing is recorded or counted, but the waiter is
            // still released below.
            if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadInfo(this.host.taskId, this.host.fileIndex, msgInfo)) {
                TransferStats entryInfo = new TransferStats();
                // The label is set from a null Calendar through TextUtil.formatCalendar.
                msgInfo.setLabel(TextUtil.formatCalendar((Calendar) null));
                msgInfo.setStatus(ResultCode.MRET_ERR_EXIST_ALREADY);
                DownloadManager.getInstance().saveInfo((short) this.host.taskId, msgInfo, true);
                synchronized (this.host.storeLock) {
                    // The counters and stats only change when the stats load succeeds; storeLock
                    // keeps the read and update atomic against other writers.
                    if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().getShortStats((short) this.host.taskId, entryInfo)) {
                        // setShortFlag is tried once per host. markedPending is set only when the
                        // call succeeds, so a failed call is tried again on the next skipped file.
                        if (!this.host.markedPending && ResultCode.MRET_SUCCESS == DownloadManager.getInstance().setShortFlag((short) this.host.taskId, true, false)) {
                            this.host.markedPending = true;
                        }
                        ExtractTaskAction extractTaskAction = this.host;
                        extractTaskAction.failCount++;
                        extractTaskAction.totalCount++;
                        // The new stats are startTime+1, endTime plus 1 if the file has bytes, and
                        // count+1. For example, stats (4, 2, 7) and a 500-byte file give (5, 3,
                        // 8); a 0-byte file gives (5, 2, 8).
                        DownloadManager.getInstance().updateShortStats((short) this.host.taskId, entryInfo.startTime + 1L, (msgInfo.getTotalBytes() > 0L ? 1 : 0) + entryInfo.endTime, entryInfo.count + 1, entryInfo.errorCount, false, entryInfo.totalSize);
                    }
                }
            }
            // statusText is cleared before the waiter resumes, so it does not show the skipped
            // file.
            this.host.statusText = "";
            synchronized (this.host.waitLock) {
                ExtractTaskAction extractTaskAction2 = this.host;
                extractTaskAction2.waitFlag = false;
                extractTaskAction2.waitLock.notify();
            }
            return;
        }
        // The file is set back to PENDING while the user decides.
        if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadInfo(this.host.taskId, this.host.fileIndex, msgInfo)) {
            msgInfo.setLabel(TextUtil.formatCalendar((Calendar) null));
            msgInfo.setStatus(ResultCode.MRET_PENDING);
            DownloadManager.getInstance().saveInfo((short) this.host.taskId, msgInfo, false);
        }
        FileCollisionDialog checkExisDialog = new FileCollisionDialog(this.host.getHost().getContext());
        // The host keeps this dialog so the directory dialog's "all the same" choice can press its
        // buttons; skipDismissListener clears it.
        this.host.existsDialog = checkExisDialog;
        String message = this.host.getHost().getContext().getResources().getString(R.string.fileexistalready_msg_f, new Object[]{this.host.localFileName});
        ExtractTaskAction extractTaskAction3 = this.host;
        extractTaskAction3.showNotification(extractTaskAction3.getHost().getContext(), this.host.getHost().getContext(), this.host.getHost().getContext().getResources().getString(R.string.zenvalin_noti_file_exist), this.host.localFileName, this.overwrite);
        checkExisDialog.setTitleResId(R.string.notify).setDismissCallback(this.host.skipDismissListener).setMessage(message);
        // Overwrite goes to ContinueTransferListener, rename to PauseTransferListener, and skip to
        // FileSkipClickListener.
        checkExisDialog.setCancelableOption(false).setOverwriteListener(new ContinueTransferListener(this.host)).setRenameListener(new PauseTransferListener(this.host)).setSkipText(R.string.skip).setSkipListener(new FileSkipClickListener(this)).show();
    }

    private final boolean overwrite;
}
