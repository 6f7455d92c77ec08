/*
 * UI-thread follow-up to MsgRemoveThread. It closes the request dialog and clears busy. On success
 * it drops the download entry for the removed id and reloads the list; otherwise it shows a
 * failure alert, with a distinct message for MRET_ERR_PENDING.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.ResultHolder;

class MsgRemoveResultTask implements Runnable {
    private final ResultHolder result;
    final MsgRemoveThread parent;

    MsgRemoveResultTask(final MsgRemoveThread parentTask, final ResultHolder rh) {
        parent = parentTask;
        result = rh;
    }

    @Override
    public void run() {
        parent.activity.dismissRequestDialog();
        parent.activity.busy = false;

        if (ResultCode.MRET_SUCCESS == result.result) {
            // 리스트를 최신으로 갱신시킨다.
            DownloadManager.getInstance().removeEntry(parent.id);

            // An empty adapter reloads the first 500 items. Otherwise the reload asks for as many
            // items as the adapter now holds, and moves the selection to the last row when that
            // count differs from lastCount.
            if (parent.activity.adapter.getCount() == 0) {
                parent.activity.reloadList(0, 500);
            } else {
                int f = parent.activity.adapter.getCount();
                parent.activity.reloadList(0, f);
                if (parent.activity.lastCount != f) {
                    parent.activity.historyList.setSelection(f - 1);
                    parent.activity.lastCount = f;
                }
            }
        } else {
            // select error type
            Resources res = parent.activity.getResources();

            String edtxt = res.getString((ResultCode.MRET_ERR_PENDING == result.result) ? R.string.taskremove_pendingerr_fail_msg : R.string.taskremove_fail_msg);

            parent.activity.showAlert(res.getString(R.string.fail), edtxt, 0, true);
        }
    }
}
