/*
 * Runs on a worker thread and reports only through the activity handler. Every run ends with one
 * final TmpDataRemoveResult carrying reload true and the recomputed total. That report closes the
 * request dialog whether the deletes succeeded, were canceled or threw.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.DeletePathTask;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.android.response.ValueResponse;

/**
 * Removes each given directory in turn with DeletePathTask, then recomputes the remaining temp
 * data size and posts it.
 */
class TmpDataRemoveThread extends Thread {
    final SFLSettingActivity activity;
    private File[] files = null;

    TmpDataRemoveThread(SFLSettingActivity ac, File[] fls) {
        super();
        activity = ac;
        files = fls;
    }

    @Override
    public void run() {
        String lastpath = "";
        try {
            if (files != null && files.length > 0) {
                for(int k = 0; k < files.length; k++) {
                    // lastpath is set before the task is built, so an exception report names the
                    // path being removed.
                    lastpath = files[k].getAbsolutePath();
                    CancellableRequest task = new DeletePathTask(activity, lastpath,
                            true, true, true, false, null);
                    // Interim results go through a listener with reload false and size -1, so they
                    // can toast but neither close the dialog nor touch the size views.
                    task.setResultListener(new TmpDataRemoveResult(activity, null, lastpath, false, -1));

                    // Publishing under taskLock lets the activity reach the running task.
                    synchronized(activity.taskLock) {
                        activity.taskManager = task;
                    }
                    task.execute();

                    BaseResponse response = (BaseResponse)task.getResponse();
                    // A canceled delete stops the loop, and later paths are left in place.
                    if (ResultCode.MRET_ERR_CANCELED.getCode() == response.getResCode()) {
                        break;
                    }
                }
            }
        }
        catch(Exception ex) {
            // With size -1 this failure code is neither success nor pending, so
            // TmpDataRemoveResult shows the partial-failure toast.
            BaseResponse resp = new ValueResponse();
            resp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            resp.setResult(ex.getMessage());
            activity.handler.post(new TmpDataRemoveResult(activity, resp, lastpath, false, -1));
        }
        finally {
            long[] size = new long[2];
            File[] toBeDeleted = activity.getTmpDataFiles();
            if (toBeDeleted != null) {
                for(File removeFile : toBeDeleted) {
                    // size[0] from each successful computeSize call is added to the running total
                    // in size[1]; files whose size cannot be computed add nothing.
                    if (ResultCode.MRET_SUCCESS == FileUtils.computeSize(removeFile, size)) {
                        size[1] += size[0];
                    }
                }
            }

            activity.handler.post(new TmpDataRemoveResult(activity, null, lastpath, true, size[1]));
        }
    }
}
