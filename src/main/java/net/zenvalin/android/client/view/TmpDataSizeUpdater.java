/*
 * Applies a finished size query to the settings screen on the UI thread. It clears the activity's
 * taskManager, closes the request dialog and shows the temp data size. On a successful
 * BalanceResponse it also shows the relay server balance.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.TextView;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.response.BalanceResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class TmpDataSizeUpdater implements Runnable {
    final SFLSettingActivity activity;

    BaseResponse result = null;
    long size = -1;

    protected TmpDataSizeUpdater(SFLSettingActivity ac, NameFilter resp, long sz) {
        super();
        activity = ac;
        size = sz;

        // Any reply that is not a BaseResponse, null included, is replaced by an
        // MRET_ERR_INVALID_MSG response, so run always has a result to read.
        if (resp instanceof BaseResponse) {
            result = (BaseResponse)resp;
        }
        else {
            ValueResponse resp2 = new ValueResponse();
            resp2.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
            result = resp2;
        }
    }

    @Override
    public void run() {
        synchronized(activity.taskLock) {
            activity.taskManager = null;
        }

        activity.dismissRequestDialog();
        Resources res = activity.getResources();

        // splitFileSize's first and second strings go to the value view and the unit view; a
        // negative size blanks only the value view.
        if (size >= 0) {
            TextView tv = activity.findViewById(R.id.sflsetting_tmp_data);
            String[] sizevalue = MediaUtils.splitFileSize(size);
            tv.setText(sizevalue[0]);

            tv = activity.findViewById(R.id.sflsetting_tmp_data_unit);
            tv.setText(sizevalue[1]);
        }
        else {
            TextView tv = activity.findViewById(R.id.sflsetting_tmp_data);
            tv.setText("");
        }

        if (result.getResCode() != ResultCode.MRET_SUCCESS.getCode()) {
            ResultCode.fromCode(result.getResCode());
        }
        else {
            // Only a success result that is a BalanceResponse updates the relay server views;
            // failures leave them as they were.
            if (result instanceof BalanceResponse) {
                BalanceResponse mng = (BalanceResponse)result;
                TextView tv = activity.findViewById(R.id.sflsetting_relayserver_data);
                String[] sizevs = MediaUtils.splitFileSize(mng.getBalance());
                tv.setText(sizevs[0]);

                tv = activity.findViewById(R.id.sflsetting_relayserver_data_unit);
                tv.setText(sizevs[1]);
            }
        }
    }
}
