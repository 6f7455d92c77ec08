/*
 * A background task that does no work: getJob returns the failure code, and both execute and
 * isReady return false. ZenvaLinApplication creates one as its default callback.
 */
package net.zenvalin.android.clnt;

import app.archive.ResultCode;

import android.content.Context;
import android.os.Handler;

import net.zenvalin.android.client.common.BackgroundTask;

class DisabledTaskHandler extends BackgroundTask {
    final ZenvaLinApplication application;

    DisabledTaskHandler(ZenvaLinApplication application) {
        this.application = application;
    }

    @Override
    public ResultCode getJob() {
        return ResultCode.MRET_ERR_FAIL;
    }

    @Override
    public boolean execute(Handler uiHandler, Context context, Runnable notifier) {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
