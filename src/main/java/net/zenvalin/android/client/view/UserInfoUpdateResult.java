/*
 * Shows the outcome of a user-info update on the UI thread. It clears taskManager, closes the
 * request dialog, then shows a success or failure alert. On success the edit dialog passed in is
 * also dismissed; on failure it stays open.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;
import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class UserInfoUpdateResult implements Runnable {
    final SFLSettingActivity activity;

    BaseResponse result = null;
    Dialog dialog = null;

    protected UserInfoUpdateResult(SFLSettingActivity ac, NameFilter result, Dialog dl) {
        super();
        activity = ac;

        // A reply that is not a BaseResponse, null included, is treated as MRET_ERR_INVALID_MSG.
        if (result instanceof BaseResponse) {
            this.result = (BaseResponse)result;
        }
        else {
            ValueResponse response = new ValueResponse();
            response.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
            this.result = (BaseResponse)response;
        }

        dialog = dl;
    }

    @Override
    public void run() {
        synchronized(activity.taskLock) {
            activity.taskManager = null;
        }

        activity.dismissRequestDialog();
        if (result.getResCode() == ResultCode.MRET_SUCCESS.getCode()) {
            Resources res = activity.getResources();
            activity.showAlert(res.getString(R.string.success),
                    res.getString(R.string.moduserinfosuccess_msg), 0, true);

            // The edit dialog may be null, in which case only the alert is shown.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        else {
            Resources res = activity.getResources();
            ResultCode code = ResultCode.fromCode(result.getResCode());

            // Four codes get their own message; for example MRET_ERR_DUPLICATE_EMAILADDR shows the
            // duplicate-email text, while any other code, MRET_ERR_INVALID_MSG included, falls
            // back to the generic failure text.
            String msg = ResultCode.MRET_ERR_INVALID_ID == code ? res.getString(R.string.invalidid_msg) :
                    (ResultCode.MRET_ERR_INVALID_EMAILADDR == code ? res.getString(R.string.invalidemail_msg) :
                            (ResultCode.MRET_ERR_INVALID_NAME == code ? res.getString(R.string.invalidname_msg) :
                                    (ResultCode.MRET_ERR_DUPLICATE_EMAILADDR == code ? res.getString(R.string.duplicateemail_msg) :
                                            res.getString(R.string.moduserinfofail_msg))));

            activity.showAlert(res.getString(R.string.fail), msg, 0, true);
        }
    }
}
