/*
 * One sub-task's display data, filled by TaskListModel.fillInfo; result stays MRET_ERR_FAIL until
 * a loaded status is copied in.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;

class TaskInfo{
    final SFLNearDevReceiveActivity activity;
    int taskId;
    String path;
    ResultCode result;
    long bytesDone;
    long totalBytes;

    TaskInfo(SFLNearDevReceiveActivity act){
        activity = act;
        taskId = 0;
        path = "";
        bytesDone = 0;
        totalBytes = 0;
        result = ResultCode.MRET_ERR_FAIL;
    }
}
