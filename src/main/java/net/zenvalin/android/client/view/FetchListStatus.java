/*
 * Listener that lets a directory listing be stopped from another thread and keeps the last result
 * code reported to it. isFinished() opens a session by clearing both stop flags and setting
 * running, and isCancelled() closes it. cancel() sets the flags only inside that window.
 * onProgress and onFileDone answer false once cancelled is set, and onFileFailed once aborted is
 * set. Every access to the flags and the status holds the object's lock.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TransferListener;

class FetchListStatus implements TransferListener {
    boolean dirty;
    String path;
    long position;
    long total;
    boolean cancelled;
    boolean aborted;
    boolean running;
    /**
     * Holds the last code passed to onFileDone or onFileFailed. It starts as success and
     * isFinished() does not reset it, so it carries over between sessions until the next callback.
     */
    ResultCode status;
    Resources resources;
    final SFLLocalFSFileListActivity activity;

    FetchListStatus(SFLLocalFSFileListActivity activity) {
        this.activity = activity;
        resources = null;

        path = "";
        position = 0;
        total = 0;
        dirty = false;
        cancelled = false;
        aborted = false;
        running = false;
        status = ResultCode.MRET_SUCCESS;
    }

    @Override
    public boolean isCancelled() {
        // Returns true on every call. Its effect is to clear running, so any later cancel()
        // returns false until isFinished() runs again.
        synchronized (this) {
            IoUtils.reportMessage(">>>>>>>> LocalFS fetchList exit");
            running = false;
            return true;
        }
    }

    @Override
    public boolean onProgress(long done, long total) {
        synchronized (this) {
            return !cancelled;
        }
    }

    @Override
    public boolean onFileDone(String name, ResultCode status, long doneCount, long totalCount) {
        synchronized (this) {
            this.status = status;
            return !cancelled;
        }
    }

    @Override
    public boolean onFileFailed(String name, ResultCode status, long doneCount, long totalCount) {
        synchronized (this) {
            this.status = status;
            // A failure stops the caller only once aborted is set, which cancel() does together
            // with cancelled.
            return !aborted;
        }
    }

    public ResultCode getStatus() {
        synchronized (this) {
            return status;
        }
    }

    /**
     * Takes effect only while running, that is between isFinished() and isCancelled(). Returns
     * whether the flags were set.
     */
    public boolean cancel() {
        synchronized (this) {
            if (running) {
                cancelled = true;
                aborted = true;
                return true;
            }

            return false;
        }
    }

    @Override
    public boolean isFinished() {
        synchronized (this) {
            IoUtils.reportMessage(">>>>>>>> LocalFS fetchList start");
            // Clearing both flags here discards any stop request left over from an earlier
            // session.
            cancelled = false;
            aborted = false;
            running = true;
            return true;
        }
    }
}
