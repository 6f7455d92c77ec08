/*
 * Listener that relays transfer progress to the activity's request message without flooding its
 * handler. postProgress stores the latest values and posts this object only when no update is
 * already waiting. run() on the handler takes a snapshot under the lock, clears the flag and
 * formats the message. isFinished() opens a session and isCancelled() closes it; cancel() sets the
 * stop flags only while a session is open.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import app.archive.TransferListener;
import net.zenvalin.android.clnt.R;

class ProcessingProgressReporter implements TransferListener, Runnable {
    /**
     * Set from a post until run() executes. While it is set, postProgress ignores new values
     * entirely, so the update shown carries the values from the call that posted it.
     */
    boolean updatePending;
    String message;
    long progress;
    long total;
    boolean cancelled;
    boolean aborted;
    boolean running;
    ResultCode status;
    Resources resources;
    final SFLLocalFSFileListActivity activity;

    ProcessingProgressReporter(SFLLocalFSFileListActivity activity) {
        this.activity = activity;
        resources = null;

        message = "";
        progress = 0;
        total = 0;
        updatePending = false;
        cancelled = false;
        aborted = false;
        running = false;
        status = ResultCode.MRET_SUCCESS;
    }

    @Override
    public boolean isCancelled() {
        synchronized (this) {
            running = false;
        }

        return true;
    }

    /**
     * A null msg, a negative cur or a negative max leaves the stored value unchanged.
     */
    public void postProgress(String msg, long cur, long max) {
        synchronized (this) {
            if (!updatePending) {
                updatePending = true;

                if (msg != null) {
                    message = msg;
                }

                if (cur >= 0) {
                    progress = cur;
                }

                if (max >= 0) {
                    total = max;
                }

                activity.getListHandler().post(this);
            }
        }
    }

    @Override
    public boolean onProgress(long done, long total) {
        // done is passed as max, so it lands in total, which is the number run() shows. For
        // example, onProgress(5120, 10240) shows 5120.
        postProgress(null, -1, done);

        synchronized (this) {
            return !cancelled;
        }
    }

    @Override
    public boolean onFileDone(String name, ResultCode status, long doneCount, long totalCount) {
        // Sets the message to the file name and passes 0 as max, so the shown number becomes 0
        // until the next onProgress.
        postProgress(name, doneCount, 0);

        synchronized (this) {
            this.status = status;
            return !cancelled;
        }
    }

    @Override
    public boolean onFileFailed(String name, ResultCode status, long doneCount, long totalCount) {
        synchronized (this) {
            this.status = status;
            return !aborted;
        }
    }

    /**
     * Takes effect only between isFinished() and isCancelled(). Returns whether the flags were
     * set.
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

    public ResultCode getStatus() {
        synchronized (this) {
            return status;
        }
    }

    @Override
    public boolean isFinished() {
        synchronized (this) {
            cancelled = false;
            aborted = false;
            running = true;
            return true;
        }
    }

    @Override
    public void run() {
        String msg;
        long prog, total;

        // Values are copied and the flag is cleared under the lock, so the next postProgress can
        // post again while this one formats.
        synchronized (this) {
            updatePending = false;
            msg = message;
            prog = progress;
            total = this.total;
        }

        // Resources are fetched on the first run and kept.
        if (null == resources) {
            resources = activity.getResources();
        }

        activity.setRequestMessage(resources.getString(R.string.processing_msg_f, msg, total));
    }
}
