/*
 * Base thread for search-screen workers that stores a device id, path and mode and opens a session
 * with them through the activity's openComm. The id and path pass through
 * TextUtil.nonNullOrDefault with an empty default when they are stored.
 */
package net.zenvalin.android.client.view;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.StopCheck;
import net.zenvalin.response.BaseResponse;

class BaseWorkerThread extends Thread implements StopCheck
{
    final SFLPTPFSSearchResultActivity activity;

    private String deviceId = "";
    private String devicePath = "";
    /**
     * Holds -1 until the constructor stores the caller's value, which is then passed unchanged to
     * openComm.
     */
    private int mode = -1;

    protected BaseWorkerThread(SFLPTPFSSearchResultActivity activity, String deviceId, String devicePath, int mode)
    {
        this.activity = activity;
        this.deviceId = TextUtil.nonNullOrDefault(deviceId, "", false);
        this.devicePath = TextUtil.nonNullOrDefault(devicePath, "", false);
        this.mode = mode;
    }

    protected Session connect(BaseResponse error, boolean retry)
    {
        // The thread is passed as its own StopCheck, whose answer follows
        // activity.isLoading().
        return activity.openComm(error, retry, deviceId, devicePath, mode, this, false);
    }

    @Override
    public boolean isStopped()
    {
        return activity.isLoading();
    }
}
