/*
 * A background task that sends an Activity context to the login screen when the application's
 * resolveKeepAwake(true) returns false, then posts the completion runnable. It always reports
 * itself ready and its job as success.
 */
package net.zenvalin.android.client.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.client.common.BackgroundTask;

class LoginRequiredCheck extends BackgroundTask
{
    @Override
    public boolean execute(Handler handler, Context cx, Runnable done)
    {
        // A null context returns false without posting the completion runnable.
        if (null == cx)
        {
            return false;
        }

        // When the task is already running, the completion runnable is posted and true is
        // returned, skipping the login check.
        if (isRunning())
        {
            if (null != done)
            {
                handler.post(done);
            }

            return true;
        }

        //check if login is required
        if (cx instanceof Activity &&
           !((ZenvaLinApplication)((Activity)cx).getApplication()).resolveKeepAwake(true))
        {
            // Reached only for an Activity context whose resolveKeepAwake(true) returned false.
            // Its application must be an ZenvaLinApplication or the cast throws.
            Intent intent = new Intent(cx, SFLLoginActivity.class);
            // CLEAR_TOP brings an existing login activity forward and closes the activities above
            // it, rather than stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            cx.startActivity(intent);
        }

        if (null != done)
        {
            handler.post(done);
        }

        return true;
    }

    @Override
    public ResultCode getJob()
    {
        return ResultCode.MRET_SUCCESS;
    }

    @Override
    public boolean isReady()
    {
        return true;
    }
}
