package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.JobDatabaseManager;

/**
 * Step 5 of the settings screen: empties the server task store, whose size RemoveAllSizeTask shows
 * on the remove-all-server-tasks button. A failure shows RemoveAllFailRunnable's alert; either way
 * the sizes are counted again.
 */
class PollingThread extends Thread {
    final SFLSettingActivity activity;

    PollingThread(SFLSettingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        ResultCode rc = ResultCode.MRET_ERR_FAIL;
        try {
            rc = JobDatabaseManager.getInstance().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ResultCode.MRET_SUCCESS == rc) {
            activity.handler.post(new RefreshViewRunnable(activity));
        } else {
            activity.handler.post(new RemoveAllFailRunnable(this));
        }
    }
}
