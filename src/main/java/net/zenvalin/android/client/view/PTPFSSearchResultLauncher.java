/*
 * Opens the search-result screen as a BackgroundTask that has no background work of its own.
 * setParams must be called before execute for its values to reach the intent extras; otherwise the
 * empty-string defaults and a null device are sent.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.response.DeviceInfo;

class PTPFSSearchResultLauncher extends BackgroundTask {

    String userId       = "";
    String userName     = "";
    String searchPath   = "";
    String searchKeyword   = "";
    DeviceInfo deviceInfo = null;

    @Override
    public ResultCode getJob() {
        return ResultCode.MRET_SUCCESS;
    }

    /**
     * A null argument keeps the earlier value rather than clearing it, so the string extras are
     * never null.
     */
    void setParams(String userId, String userName, String searchPath, String searchKeyword, DeviceInfo devInfo) {
        if (null != userId) {
            this.userId = userId;
        }
        if (null != userName) {
            this.userName = userName;
        }
        if (null != searchPath) {
            this.searchPath = searchPath;
        }
        if (null != searchKeyword) {
            this.searchKeyword = searchKeyword;
        }
        if (null != devInfo) {
            this.deviceInfo = devInfo;
        }
    }

    @Override
    public boolean execute(Handler handler, Context ctx, Runnable completionCallback) {

        if (null == ctx) {
            return false;
        }

        // While the task is running no second activity is started; the callback is still posted
        // and true is returned, as after a launch.
        if (isRunning()) {
            if (null != completionCallback) {
                handler.post(completionCallback);
            }
            return true;
        }

        Intent i = new Intent(ctx, SFLPTPFSSearchResultActivity.class);

        i.putExtra("SEARCHPATH", this.searchPath);
        i.putExtra("SEARCHKEYWORD", this.searchKeyword);
        i.putExtra("USERID", this.userId);
        i.putExtra("USERNAME", this.userName);
        i.putExtra("DEVINFO", this.deviceInfo);

        ctx.startActivity(i);

        // The callback is queued on the handler rather than called directly.
        if (null != completionCallback) {
            handler.post(completionCallback);
        }
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
