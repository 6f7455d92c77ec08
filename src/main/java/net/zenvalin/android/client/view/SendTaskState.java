/*
 * Holds one send task's identity, paths, byte and count figures, display flags, session and result
 * cache as plain fields; SendSubtaskListAdapter passes an instance to taskLoader.getTask. A new
 * instance starts with zeros, empty strings, visible true and progressShown false, and copyFrom
 * overwrites it from another state.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.DownloadManager;

public class SendTaskState
{
    final SFLNearDevSendActivity activity;

    int taskId;
    int totalCount;
    int currentSubtaskId;
    boolean finished;
    String taskName;
    String filePath;
    String sourcePath;
    String targetPath;
    String previousPath;
    String lastPath;
    long totalBytes;
    int flags;
    int subtaskTotal;
    int lastTotal;
    int failCount;
    int doneCount;
    int cancelCount;
    long startTime;
    boolean visible;
    boolean progressShown;
    DownloadManager session;
    SendTaskCache cache;


    public SendTaskState(SFLNearDevSendActivity activity)
    {
        this.activity = activity;
        this.taskId = 0;
        this.totalCount = 0;
        this.currentSubtaskId = 0;
        this.finished = false;
        this.taskName = "";
        this.filePath = "";
        this.sourcePath = "";
        this.targetPath = "";
        this.previousPath = "";
        this.lastPath = "";
        this.totalBytes = 0;
        this.flags = 0;
        this.subtaskTotal = 0;
        this.lastTotal = 0;
        this.failCount = 0;
        this.doneCount = 0;
        this.cancelCount = 0;
        this.startTime = 0;
        this.visible = true;
        this.progressShown = false;
        this.session = null;
        this.cache = null;
    }


    /**
     * Copies every field except the final activity; session and cache are copied as references, so
     * both states then share the same session and SendTaskCache. A null source leaves this
     * unchanged, and this is returned for chaining.
     */
    SendTaskState copyFrom(SendTaskState other)
    {
        if (null != other)
        {
            this.taskId = other.taskId;
            this.totalCount = other.totalCount;
            this.currentSubtaskId = other.currentSubtaskId;
            this.finished = other.finished;
            this.filePath = other.filePath;
            this.sourcePath = other.sourcePath;
            this.targetPath = other.targetPath;
            this.previousPath = other.previousPath;
            this.lastPath = other.lastPath;
            this.totalBytes = other.totalBytes;
            this.subtaskTotal = other.subtaskTotal;
            this.lastTotal = other.lastTotal;
            this.failCount = other.failCount;
            this.doneCount = other.doneCount;
            this.cancelCount = other.cancelCount;
            this.startTime = other.startTime;
            this.visible = other.visible;
            this.progressShown = other.progressShown;
            this.taskName = other.taskName;
            this.flags = other.flags;
            this.session = other.session;
            this.cache = other.cache;
        }
        return this;
    }


    /**
     * Snapshots the current position: previousPath moves to lastPath, currentSubtaskId becomes
     * totalCount and subtaskTotal becomes lastTotal.
     */
    void commitCounts()
    {
        lastPath = previousPath;
        totalCount = currentSubtaskId;
        lastTotal = subtaskTotal;
    }
}
