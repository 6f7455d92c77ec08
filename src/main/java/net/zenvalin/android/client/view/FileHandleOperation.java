/*
 * Runs a file-handling listing in the background through a FileListLauncher and reports on it as a
 * BackgroundTask. setParams stores the paths, user, filter and SendType. execute then creates a
 * new launcher, attaches an intent callback and starts the listing with the stored values. By
 * default that callback is a FilterIntentConfigurer, which reads this object's filter and
 * handleMode. getJob reads the result code back from the launcher once the task has stopped
 * running.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.os.Handler;

import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.FileListLauncher;
import net.zenvalin.android.client.common.IntentCallback;
import net.zenvalin.response.BaseResponse;
import app.archive.ResultCode;

class FileHandleOperation extends BackgroundTask
{
    FileListLauncher session = null;
    String sourcePath = "";
    String targetPath = "";
    String folderPath = "";
    String userName = "";
    String filter = null;

    SendType handleMode = null;

    IntentCallback intentConfigurer = null;

    @Override
    public ResultCode getJob()
    {
        // While running it reports MRET_SUCCESS. With no launcher, or no response yet, it falls
        // back to MRET_ERR_FAIL.
        if(isRunning())
            return ResultCode.MRET_SUCCESS;

        if(null != session)
        {
            BaseResponse response = session.getResult();
            if(null != response)
                return ResultCode.fromCode(response.getResCode());
        }
        return ResultCode.MRET_ERR_FAIL;
    }

    void setParams(String path, String tp, String cp, String u, String filter, SendType fhm)
    {
        // A null argument keeps the previous value for the four strings, but filter and handleMode
        // are always overwritten, even with null.
        if(path != null)
            sourcePath = path;
        if(tp != null)
            targetPath = tp;
        if(cp != null)
            folderPath = cp;
        if(u != null)
            userName = u;
        this.filter = filter;

        this.handleMode = fhm;
    }

    @Override
    public boolean execute(final Handler handler, final Context context, final Runnable callback)
    {
        if(context == null)
            return false;
        // A second execute while running starts nothing and only posts the callback.
        if(isRunning())
        {
            if(callback != null)
                handler.post(callback);
            return true;
        }

        session = new FileListLauncher(handler, context);

        if(intentConfigurer == null)
            intentConfigurer = new FilterIntentConfigurer(this);
        session.setIntentListener(intentConfigurer);

        return session.startListing(sourcePath, targetPath, folderPath, userName, callback);
    }

    @Override
    public boolean isReady()
    {
        return session != null && session.cancel();
    }
}
