/*
 * Runnable posted to the UI thread that turns a login outcome into navigation or an error message.
 * The constructor turns any result that is not a BaseResponse, null included, into an
 * invalid-message error, so run never sees a null result. run clears the activity's session helper
 * under its lock and dismisses the request dialog. It then branches on the result code: success,
 * cancellation, or any other failure.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/**
 * worker helper to show login result
 */
class LoginResultRunnable implements Runnable {
    final ZenvaLinActivity activity;

    protected LoginResultRunnable(ZenvaLinActivity activity, NameFilter result, String deviceSecret) {
        this.activity = activity;
        this.result = null;
        this.deviceSecret = null;

        if (result instanceof BaseResponse) {
            this.result = (BaseResponse)result;
        } else {
            ValueResponse errorResult = new ValueResponse();
            errorResult.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
            this.result = errorResult;
        }

        this.deviceSecret = deviceSecret;
    }

    /** login result */
    BaseResponse result = null;

    /**
     * Stored as the app's device name only on success. LoginThread passes an empty string on most
     * of its failure paths.
     */
    String deviceSecret = null;

    @Override
    public void run() {
        // With the helper cleared first, a later LoginCancelListener finds nothing to cancel once
        // the result is being shown.
        synchronized (activity.lock) {
            activity.sessionHelper = null;
        }
        activity.dismissRequestDialog();
        // On success the session pool, list cache and device cache are cleared, so nothing from an
        // earlier login carries over. Then SFLLoginActivity starts with CMD set to LOGIN and this
        // activity finishes.
        if (this.result.getResCode() == ResultCode.MRET_SUCCESS.getCode()) {
            activity.getApp().setDeviceName(this.deviceSecret);

            net.zenvalin.android.client.common.SessionPoolRegistry.getInstance().clear();
            net.zenvalin.android.client.common.ListCache.getInstance().clear();
            net.zenvalin.android.client.common.DeviceInfoCache.getInstance().clear();

            Intent intent = new Intent(activity, SFLLoginActivity.class);
            intent.putExtra("CMD", "LOGIN");
            activity.startActivity(intent);
            activity.finish();
        } else if (this.result.getResCode() == ResultCode.MRET_ERR_CANCELED.getCode()) {
            // A canceled login shows a short toast and closes the activity without an alert.
            String errMsg = activity.getResources().getString(R.string.logincancel_msg);
            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            Resources res = activity.getResources();
            String errMsg;
            ResultCode rc = ResultCode.fromCode(this.result.getResCode());
            // Wrong user and wrong password each get their own message; every other code falls
            // back to the generic login failure text.
            if (ResultCode.MRET_ERR_INVALID_USER == rc) {
                errMsg = res.getString(R.string.invalidid_msg);
            } else if (ResultCode.MRET_ERR_INVALID_PASSWD == rc) {
                errMsg = res.getString(R.string.invalidpw_msg);
            } else {
                errMsg = res.getString(R.string.loginfail_msg);
            }
            activity.showAlert(res.getString(R.string.fail), errMsg, 2, true);
        }
    }
}
