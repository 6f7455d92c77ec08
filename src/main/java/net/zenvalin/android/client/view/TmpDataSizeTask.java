/*
 * Sums the temp data sizes and then runs two server requests over one TransferChannel.
 * EncKeyRequest goes first for the stored user, and only its success leads to a
 * CheckFreeDataCommand. That command's device token key is derived from the returned key and the
 * stored password. Each request is published in turn as activity.taskManager under taskLock, and
 * the channel is released in finally.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CheckFreeDataCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.NameFilter;

/**
 * Background thread that totals the size of the temp data files and then asks the server about
 * free data. Every path ends by posting exactly one TmpDataSizeUpdater to handler carrying the
 * summed size.
 */
class TmpDataSizeTask extends Thread
{
    final SFLSettingActivity activity;

    TmpDataSizeTask(SFLSettingActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // sizes[0] is each file's result, added only after a successful computeSize, and sizes[1]
        // is the running total. Example: files of 100 and 250 bytes give 350, and a file whose
        // size fails adds nothing.
        final long[] sizes = new long[2];
        File[] tmpFiles;
        int j;
        int k;
        String userId, userPwd, deviceTokenKey;
        TransferChannel gConn;
        NameFilter response = null;

        userId = AppPrefs.getInstance().getUserId();
        userPwd = AppPrefs.getInstance().getPassword();
        gConn = new TransferChannel();

        try
        {
            tmpFiles = activity.getTmpDataFiles();
            // If there is no file array, the total stays 0 and the server steps still run.
            if (tmpFiles != null)
            {
                for (j = tmpFiles.length, k = 0; k < j; k++)
                {
                    File file = tmpFiles[k];
                    if (ResultCode.MRET_SUCCESS == FileUtils.computeSize(file, sizes))
                        sizes[1] += sizes[0];
                }
            }

            gConn.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());

            CancellableRequest cmd = new EncKeyRequest(gConn, userId);

            // Publishing the request as taskManager under taskLock lets the activity reach whichever
            // request is currently running.
            synchronized (activity.taskLock)
            {
                activity.taskManager = cmd;
            }

            cmd.execute();

            response = cmd.getResponse();

            // Any reply that is not a PasswordKeyResponse, null included, is posted as it is, with
            // no second request.
            if (!(response instanceof PasswordKeyResponse)) {
                final NameFilter result = response;
                activity.handler.post(new TmpDataSizeUpdater(activity, result, sizes[1]));
            } else {
                PasswordKeyResponse tokenResponse = (PasswordKeyResponse) response;
                int resCode = tokenResponse.getResCode();
                int resCodeOk = ResultCode.MRET_SUCCESS.getCode();
                if (resCodeOk != resCode) {
                    final NameFilter result = response;
                    activity.handler.post(new TmpDataSizeUpdater(activity, result, sizes[1]));
                } else {
                    // The returned key is passed through cryptTextWithKey with the stored
                    // password, hex-decoded, and turned into a string with the platform default
                    // charset to form the device token key.
                    final String encPassword = tokenResponse.getEncKey();
                    final String encTokenKey = TextUtil.cryptTextWithKey(encPassword, userPwd, false);
                    byte[] bPwd = TextUtil.fromHexString(encTokenKey);
                    deviceTokenKey = new String(bPwd);

                    cmd = new CheckFreeDataCommand(gConn, 0L, userId, userPwd, deviceTokenKey);

                    synchronized (activity.taskLock) {
                        activity.taskManager = cmd;
                    }

                    cmd.execute();
                    response = cmd.getResponse();
                    final NameFilter result = response;
                    activity.handler.post(new TmpDataSizeUpdater(activity, result, sizes[1]));
                }
            }
        }
        catch (Exception e)
        {
            // The posted size is whatever was summed before the exception, so a failure during the
            // loop reports a partial total.
            final ValueResponse failResponse = new ValueResponse();
            failResponse.setResCode(ResultCode.MRET_ERR_FAIL.getCode());

            e.printStackTrace();
            activity.handler.post(new TmpDataSizeUpdater(activity, failResponse, sizes[1]));

            return;
        }
        finally
        {
            gConn.release();
        }
    }
}
