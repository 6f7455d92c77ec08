/*
 * Registers the device for push messages and reports the registration to the server. A stored
 * registration id is reused; otherwise one is obtained from GoogleCloudMessaging and saved. With
 * an id in hand, it fetches a seed, logs in and sends the push setup over one channel, stopping
 * silently at the first failure, and records success with a flag in AppPrefs. A running flag
 * guarded by this object makes overlapping runs return at once.
 */
package net.zenvalin.android.client.view;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CommandTask;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.PushSetup;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

class RegisterIdRunnable implements Runnable
{
    final SFLUserDevListActivity activity;
    private boolean running = false;

    RegisterIdRunnable(SFLUserDevListActivity act)
    {
        activity = act;
        running = false;
    }

    @Override
    public void run()
    {
        // The flag is checked and set under the lock, so a second thread calling run while one is
        // active returns without doing anything. The outer finally clears the flag.
        synchronized (this)
        {
            if (running)
            {
                return;
            }
            running = true;
        }

        try
        {
            String app_secret = AppPrefs.getInstance().getRegistrationId();
            Context cx = activity.getApplicationContext();
            // A null or empty stored id triggers a new registration. register blocks on the
            // network, so run must not be called on the UI thread.
            if (null == app_secret || app_secret.isEmpty())
            {
                app_secret = GoogleCloudMessaging.getInstance(cx).register("YOUR_GCM_SENDER_ID");
                // Only a non-empty id is saved, so a failed registration is tried again on the
                // next run.
                if (null != app_secret && !app_secret.isEmpty())
                {
                    AppPrefs.getInstance().saveRegistrationId(app_secret);
                }
            }

            if (null != app_secret && !app_secret.isEmpty())
            {
                TransferChannel xchgChannel = new TransferChannel();
                CommandTask request = null;
                ValueResponse response;
                try
                {
                    AppStatusResponse statusRsp;
                    xchgChannel.setRemoteAddress(activity.getApp().getServerHost(),
                        activity.getApp().getServerPort());

                    request = new SeedRequest(xchgChannel);
                    // Unlike in ExchangeThread, these commands get no cancel checker and are not
                    // published to the activity's task slots.
                    request.execute();
                    response = (ValueResponse) request.getResponse();
                    if (ResultCode.MRET_SUCCESS.getCode() != response.getResCode())
                    {
                        return;
                    }

                    String deviceSecret = TextUtil.nonNullOrDefault(response.getStrValue(), "", false);
                    request = new LoginCommand(xchgChannel, activity.getApp().getLoginId(),
                        activity.getApp().getPassword(), activity.getApp().getDeviceSecret(), null, deviceSecret);
                    request.execute();
                    statusRsp = (AppStatusResponse) request.getResponse();
                    if (ResultCode.MRET_SUCCESS.getCode() != statusRsp.getResCode())
                    {
                        return;
                    }

                    AppPrefs.getInstance().setUserSalt(statusRsp.getUrgentMsgId());
                    AppPrefs.getInstance().setAltAddress(statusRsp.getUrgentMsgUrl());
                    AppPrefs.getInstance().setMainServerName(statusRsp.getPostAction());

                    // The device id is derived from the application context and the stored user
                    // id. It is sent to PushSetup together with the registration id.
                    String deviceId = AppPrefs.getInstance().getDeviceId(cx,
                        AppPrefs.getInstance().getUserId());
                    request = new PushSetup(xchgChannel, deviceId, app_secret,
                        activity.getApp().getDeviceSecret());
                    request.execute();
                    int result = ((BaseResponse) request.getResponse()).getResCode();
                    if (ResultCode.MRET_SUCCESS.getCode() == result)
                    {
                        AppPrefs.getInstance().setDebugFlag(true);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    response = new ValueResponse();
                }
                finally
                {
                    // The channel is released on every path through the inner try, including the
                    // early returns after a failed seed or login.
                    xchgChannel.release();
                }
            }
        }
        catch (Exception ex)
        { }
        finally
        {
            // The flag is cleared on every path so that later runs can proceed.
            synchronized (this)
            {
                running = false;
            }
        }
    }
}
