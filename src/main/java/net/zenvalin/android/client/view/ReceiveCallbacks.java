/*
 * Routes receive-transfer callbacks into the activity. Progress and results go to scanChecker,
 * task ids are added to and removed from animationController, and a detailed result becomes a new
 * TaskState with its own TaskListModel for sub-tasks. isActive reports the enabled flag, which
 * stays false until setEnabled(true). Every handle method returns true.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.transfer.ReceiveCallback;
import net.zenvalin.android.client.common.DownloadManager;
import app.archive.ResultCode;

class ReceiveCallbacks implements ReceiveCallback {
    final SFLNearDevReceiveActivity activity;

    boolean enabled;

    ReceiveCallbacks(final SFLNearDevReceiveActivity act) {
        activity = act;
        enabled = false;
    }

    @Override
    public void update(
            final int transId,final int transparency,
            final int pendingWriteCount,int pack0,int pack1,DownloadManager transfer) {
        activity.scanChecker.updateStatus(transId,true,transparency,pendingWriteCount,pack0,pack1);
    }

    public void setEnabled(boolean ena) {
        enabled = ena;
    }

    @Override
    public boolean isActive() {
        return enabled;
    }

    @Override
    public boolean handleResult(
            final int sessionId,final int errorCode,ResultCode resultCode,DownloadManager transfer){
        // A finished session is reported as no longer transferring with zeroed counters, and its
        // id is removed with the not-active flag set.
        activity.scanChecker.updateStatus(sessionId, false,0,0,0,0);
        activity.animationController.removeTaskId(sessionId, true);
        return true;
    }

    @Override
    public boolean handleFileResult(
            final int sessionId,final int errorCode,final String path,
            final int size,final int fileCount,final long packed,DownloadManager transfer){
        activity.scanChecker.updateProgress(sessionId,errorCode,path,size,fileCount,packed);
        activity.animationController.addTaskId(sessionId);
        return true;
    }

    @Override
    public boolean handleDetailedResult(
            int sessionId, boolean parentTransfer, String displayTitle, String subTitle,
            String subItem, final int remainingFileCount, long packed, DownloadManager transfer)
    {
        // The task starts idle with zero progress; totalFiles and totalBytes come from the
        // remaining file count and the packed size.
        TaskState task = new TaskState(activity);
        task.id = sessionId;
        task.multi = parentTransfer;

        if (displayTitle != null) task.title = displayTitle;
        if (subTitle != null) task.subTitle = subTitle;
        if (subItem != null) task.currentFile = subItem;

        task.prevDone = 0;
        task.done = 0;
        task.totalFiles = remainingFileCount;
        task.totalBytes = packed;
        task.timestamp = System.currentTimeMillis();
        task.active = false;
        task.running = false;
        task.transfer = transfer;

        task.subTaskList = new TaskListModel(activity);
        // The session id is passed as reset's skip argument, so it becomes the list's firstIndex,
        // which TaskListModel then uses as the record key and transfer id; remainingFileCount
        // becomes its page size.
        task.subTaskList.reset(sessionId,remainingFileCount,transfer);

        activity.scanChecker.addTask(sessionId,task);

        return true;
    }

    @Override
    public boolean checkFile(String reqFile) {

        // The notice is shown before the permission check, whatever the check returns.
        activity.showNotice(reqFile,R.string.noti_external_perm_write);
        return activity.hasUriPermission(reqFile);
    }
}
