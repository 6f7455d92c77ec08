/*
 * Runs on the UI thread once a shutdown attempt has finished: it marks the FGWORK page load done,
 * then reports the ResultHolder's code. Success shows a short toast; any other code shows an alert
 * whose message depends on the code.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.Toast;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.ResultHolder;

class ShutdownNotifier implements Runnable {
    final ShutdownThread task;
    private final ResultHolder result;

    ShutdownNotifier(ShutdownThread t, ResultHolder resV) {
        task = t;
        result = resV;
    }

    @Override
    public void run() {
        task.owner.activity.onPageLoadDone(WorkType.FGWORK);
        //----------------------------------------------------------
        Resources res = task.owner.activity.getResources();
        // ResultCode values are compared by identity.
        if (ResultCode.MRET_SUCCESS == result.result) {
            // If Resources is null, hard-coded English strings are used for the title and the
            // message.
            String msg = res != null ? res.getString(R.string.shutdowndev_success_msg) : "Successfully Request shut down..";
            Toast toast = Toast.makeText(task.owner.activity, msg, Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.show();
            }
        } else {
            String title = "Fail";
            String msg = "fail to shut down..";

            if (res != null) {
                title = res.getString(R.string.fail);
                // Not-supported, permission and already-shutting-down codes each get their own
                // message; every other code gets the generic failure text.
                if (ResultCode.MRET_ERR_NOT_SUPPORT == result.result) {
                    msg = res.getString(R.string.shutdowndev_fail_unsupport_msg);
                } else if (ResultCode.MRET_ERR_PERMISSION == result.result) {
                    msg = res.getString(R.string.shutdowndev_fail_permission_msg);
                } else if (ResultCode.MRET_ERR_SHUTTING_DOWN == result.result) {
                    msg = res.getString(R.string.shutdowndev_fail_shuttingdown_msg);
                } else {
                    msg = res.getString(R.string.shutdowndev_fail_msg);
                }
            }

            task.owner.activity.showAlert(title, msg, 0, true);
        }

    }
}
