/*
 * Carries one temp-data removal outcome to the UI. As a ResultListener attached to a running task,
 * onResult builds a copy holding the task's response and posts it to the activity handler. As a
 * Runnable it updates the size views and may show a toast.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.TextView;
import android.widget.Toast;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class TmpDataRemoveResult implements Runnable, ResultListener {
    final SFLSettingActivity activity;

    BaseResponse result = null;
    String text = "";
    boolean reload = false;
    /**
     * A negative size means no size is known, and the size views are left untouched.
     */
    long size = -1;

    TmpDataRemoveResult(SFLSettingActivity ac, BaseResponse resp, String path, boolean rl, long lg) {
        activity = ac;
        result = resp;
        text = TextUtil.nonNullOrDefault(path, "", false);
        reload = rl;
        size = lg;
    }

    @Override
    public ResultCode onResult(NameFilter info) {
        activity.handler.post(new TmpDataRemoveResult(activity, (BaseResponse)info, text, reload, size));
        return ResultCode.MRET_SUCCESS;
    }

    @Override
    public void run() {
        Resources res = activity.getResources();
        // Only the final report of a removal run sets reload, and that report closes the request
        // dialog.
        if (reload) {
            activity.dismissRequestDialog();
        }

        if (size >= 0) {
            TextView tv = activity.findViewById(R.id.sflsetting_tmp_data);
            String[] sizevalue = MediaUtils.splitFileSize(size);
            tv.setText(sizevalue[0]);

            tv = activity.findViewById(R.id.sflsetting_tmp_data_unit);
            tv.setText(sizevalue[1]);
        }

        // The toast appears for a non-null result that is neither success nor pending, unless size
        // is exactly 0; for example a canceled code with size -1 shows the cancel message, any
        // other failure the partial-failure message.
        if (result != null && (ResultCode.MRET_SUCCESS.getCode() != result.getResCode()
                && 0 != size
                && ResultCode.MRET_PENDING.getCode() != result.getResCode())) {
            String errmsg = ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode() ?
                    res.getString(R.string.removetmpdata_cancel_msg)
                    : res.getString(R.string.removetmpdata_partialfail_msg);

            Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
        }
    }
}
