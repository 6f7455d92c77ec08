/*
 * Runs on the activity's handler once FileListFetchThread ends and hands the thread's result to
 * the activity. It first tears down the fetch (service binding, dialog and fetch state), then
 * passes the response with its sort and filter settings and reports the outcome by result code.
 * Afterwards it sets paste availability and fills the folder and file count summary.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.TaskHolder;

import java.io.File;

class FileListResultUpdater implements Runnable {
    final FileListFetchThread fetcher;
    private final String charsetName;

    FileListResultUpdater(FileListFetchThread fetcher, String charsetName) {
        this.fetcher = fetcher;
        this.charsetName = charsetName;
    }

    @Override
    public void run() {
        Resources res = fetcher.activity.getResources();

        fetcher.activity.unbindFileService();
        fetcher.activity.dismissRequestDialog();
        fetcher.activity.resetFetchState();
        fetcher.activity.onFetchResult(fetcher.result, fetcher.sortOrder, fetcher.ascending, fetcher.mediaType);
        fetcher.activity.updateToolbar();

        int retCode = fetcher.result.getResCode();

        // A cancelled fetch shows a toast and any other non-success code shows an alert. Only
        // success applies the charset the thread used.
        if (ResultCode.MRET_ERR_CANCELED.getCode() == retCode) {
            Toast.makeText(fetcher.activity, res.getString(R.string.fetchfilelist_cancel_msg), Toast.LENGTH_LONG).show();
        } else if (ResultCode.MRET_SUCCESS.getCode() != retCode) {
            fetcher.activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.fetchfilelist_fail_msg), 0, true);
        } else {
            fetcher.activity.applyCharset(charsetName, false);
        }

        FileOperation task = TaskHolder.getInstance().getTask();
        File arFile = ArchiveUtils.resolveArchiveFile(fetcher.result.getDirPath());

        // Paste is turned off only when a task is held and the listed path lies inside an archive.
        if (task != null && (null != arFile)) {
            fetcher.activity.setPasteEnabled(false);
        } else {
            fetcher.activity.setPasteEnabled(true);
        }

        TextView summary = fetcher.activity.searchSummary;
        // Without a summary view nothing below runs; all the earlier steps have already been done.
        if (null == summary) {
            return;
        }
        // The file count is the total minus the folders. For example, totalCnt 12 and totalDirCnt
        // 5 show 5 folders and 7 files.
        summary.setText(res.getString(R.string.folder_file_cnt, fetcher.result.getTotalDirCnt(), (fetcher.result.getTotalCnt() - fetcher.result.getTotalDirCnt())));
        summary.setVisibility(View.VISIBLE);

        // Space figures are added only for real folders, and only when a positive total was
        // measured.
        if ((null == arFile) && (fetcher.result.getTotalBytes() > 0)) {
            summary.append(" (" + res.getString(R.string.total_free_space, MediaUtils.formatFileSize(fetcher.result.getTotalBytes()), MediaUtils.formatFileSize(fetcher.result.getFreeBytes())) + ")");
        }
    }
}
