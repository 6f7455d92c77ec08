/*
 * Handles the outcome of a login request: it clears the activity's connection under sendLock,
 * dismisses the request dialog, then branches on the response code. On success it persists the
 * login values, clears the session, task, list and device caches, starts a PostLoginTask and opens
 * the device list after 200 ms through DevListOpenRunnable. A cancel shows a toast and finishes an
 * uninitialized activity; any other code shows a failure alert.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.Toast;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.ListCache;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.task.PostLoginTask;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class LoginScreenResultRunnable
    implements Runnable
{
    final SFLLoginActivity activity;
    BaseResponse result;
    String userName;
    String sessionKey;
    String serverName;
    String userId;
    int userType;
    int mode;
    String extra;

    protected LoginScreenResultRunnable(SFLLoginActivity loginActivity, NameFilter command, String sessionKey, String serverName,
        String userName, String userId, int userType, int mode, String extra)
    {
        activity = loginActivity;
        result = null;
        this.userName = null;
        this.sessionKey = "";
        this.serverName = "";
        this.userId = "";
        this.userType = 0;
        this.mode = -1;
        this.extra = "";
        // A command that is not a BaseResponse is replaced by a ValueResponse carrying the
        // invalid-message code, so run always has a result code to test.
        if(command instanceof BaseResponse)
        {
            result = (BaseResponse)command;
        } else
        {
            ValueResponse resoponse = new ValueResponse();
            resoponse.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
            result = resoponse;
        }
        this.userName = userName;
        this.sessionKey = sessionKey;
        this.serverName = serverName;
        this.userId = userId;
        this.userType = userType;
        this.mode = mode;
        this.extra = extra;
        if(this.extra == null)
            this.extra = "";
    }

    @Override
    public void run()
    {
        synchronized(activity.sendLock)
        {
            activity.connection = null;
        }
        activity.dismissRequestDialog();
        String s;
        if(result.getResCode() == ResultCode.MRET_SUCCESS.getCode())
        {
            activity.getApp().setDeviceName(userName);
            AppPrefs.getInstance().setLoggedIn(true);
            // The fields feed prefs with different names: sessionKey is saved as the user id,
            // serverName as the password, userId as the broker address and userType as the broker
            // port.
            AppPrefs.getInstance().setUserId(sessionKey);
            AppPrefs.getInstance().setPassword(serverName);
            AppPrefs.getInstance().setBrokerAddress(userId);
            AppPrefs.getInstance().setBrokerPort(userType);
            AppPrefs.getInstance().savePersonalInfo();
            SessionPoolRegistry.getInstance().clear();
            TaskHolder.getInstance().clearTask();
            ListCache.getInstance().clear();
            DeviceInfoCache.getInstance().clear();
            // An activity that is not yet initialized marks a pending check in the prefs before
            // the post-login task starts.
            if(!activity.initialized)
                AppPrefs.getInstance().markPendingCheck();
            (new PostLoginTask(activity.getApp())).execute();
            activity.handler.postDelayed(new DevListOpenRunnable(this), 200L);
        } else
        if (result.getResCode() == ResultCode.MRET_ERR_CANCELED.getCode())
        {
            s = activity.getResources().getString(R.string.logincancel_msg);
            Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
            // An uninitialized activity is finished after a cancel; an initialized one stays open
            // for another attempt.
            if (!activity.initialized)
            {
                activity.finish();
                return;
            }
        } else
        {
            Resources resources;
            String s1;
            resources = activity.getResources();
            ResultCode resultcode = ResultCode.fromCode(result.getResCode());
            // Only an initialized screen gets a specific message for an invalid user or password;
            // otherwise the login view is built first and the generic failure message is used.
            if(activity.initialized)
            {
                if(ResultCode.MRET_ERR_INVALID_USER == resultcode)
                    s1 = resources.getString(R.string.invaliduser_msg);
                else
                if(ResultCode.MRET_ERR_INVALID_PASSWD == resultcode)
                    s1 = resources.getString(R.string.invalidpw_msg);
                else
                    s1 = resources.getString(R.string.loginfail_msg);
            } else
            {
                activity.initLoginView();
                s1 = resources.getString(R.string.loginfail_msg);
            }
            if(!activity.isFinishing())
                activity.showAlert(resources.getString(R.string.fail), s1, 0, true);
        }
        return;
    }
}
