/*
 * Runs on the main thread after a log-on request finishes, reading the result from the activity's
 * requestQueue and either completing the log-on or telling the user it failed.
 */
package net.zenvalin.android.client.view;

import android.widget.Toast;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.UserDevListDialog;
import net.zenvalin.response.BaseResponse;

    class LogOnResultRunnable implements Runnable {
        final SFLBaseLogOnActivity activity;
        private final String displayText;
        private final UserDevListDialog dialog;

        LogOnResultRunnable(SFLBaseLogOnActivity activity, String displayText, UserDevListDialog dialog) {
            this.activity = activity;
            this.displayText = displayText;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // onLogOnCancel is called first on every path, before the result is read.
            activity.onLogOnCancel();

            BaseResponse res = activity.requestQueue.getResult();

            // A failure picks one message: a canceled result code gives cancel_msg; otherwise a
            // non-empty displayText gives the retry message, and a null or empty one gives the
            // plain failure message.
            if (ResultCode.MRET_SUCCESS.getCode() != res.getResCode()) {
                int msgId;
                if (ResultCode.MRET_ERR_CANCELED.getCode() == res.getResCode()) {
                    msgId = R.string.cancel_msg;
                } else if (null != displayText && !displayText.isEmpty()) {
                    msgId = R.string.goto_fail_retry_msg;
                } else {
                    msgId = R.string.goto_fail_msg;
                }

                Toast tt = Toast.makeText(activity, msgId, Toast.LENGTH_LONG);
                tt.show();

            } else {
                // Only on success is the selection dialog dismissed; after a failure it stays
                // open.
                activity.onLogOnSuccess();
                dialog.dismiss();
            }
        }
    }
