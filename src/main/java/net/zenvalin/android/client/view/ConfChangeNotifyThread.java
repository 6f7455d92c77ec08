/*
 * Saves personal info locally and, only if that succeeds, runs a ClientInfoTask with flag and
 * checks its result code. Success calls refreshView; a failed save, a non-success code or any
 * exception posts ConfChangeNotifyFailRunnable to the activity handler. The running task is
 * published in taskManager under taskLock, and every exit clears it again.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.ClientInfoTask;
import net.zenvalin.response.BaseResponse;

class ConfChangeNotifyThread extends Thread {
    boolean flag = false;
    final SFLSettingActivity activity;

    ConfChangeNotifyThread(SFLSettingActivity ac, boolean fg) {
        super();
        activity = ac;
        flag = fg;
    }

    @Override
    public void run() {
        boolean ret = false;
        try {
            // ret holds the save outcome, so when savePersonalInfo returns false the task is
            // skipped, ret stays false and the failure toast is posted below.
            if (ret = AppPrefs.getInstance().savePersonalInfo()) {
                CancellableRequest task = new ClientInfoTask(activity, flag);
                synchronized(activity.taskLock) {
                    activity.taskManager = task;
                }
                task.execute();
                BaseResponse responseret = (BaseResponse)task.getResponse();
                ret = ResultCode.MRET_SUCCESS.getCode() == responseret.getResCode();
            }
        }
        catch(Exception ex) {
            // The exception path posts the failure toast without calling refreshView, and returns
            // before the shared tail below.
            activity.handler.post(new ConfChangeNotifyFailRunnable(this));
            synchronized(activity.taskLock) {
                activity.taskManager = null;
            }
            return;
        }
        catch(Throwable th) {
            // errors still report the outcome so far before propagating
            if (ret) {
                activity.refreshView();
            }
            else {
                activity.handler.post(new ConfChangeNotifyFailRunnable(this));
            }
            synchronized(activity.taskLock) {
                activity.taskManager = null;
            }
            throw th;
        }

        if (ret) {
            activity.refreshView();
        }
        else {
            activity.handler.post(new ConfChangeNotifyFailRunnable(this));
        }
        synchronized(activity.taskLock) {
            activity.taskManager = null;
        }
    }
}
