/*
 * Reports the outcome of a share-add attempt on the UI thread once a worker posts it to the
 * activity's handler. Every outcome closes the request dialog and clears the activity's searching
 * flag. Success also closes the progress dialog, marks the activity changed with result 1, and
 * shows a success alert that names the share and the share path.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;
import android.content.res.Resources;
import android.widget.Toast;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

class ShareAddResultRunnable implements Runnable {

    final SFLPickUserActivity activity;
    private ResultCode result = ResultCode.MRET_SUCCESS;
    private String shareName = "";
    Dialog progressDialog = null;

    // handler에 의해서 post 되어 UI Thread에서 실행된다.
    ShareAddResultRunnable(SFLPickUserActivity activity, ResultCode result, String shareName, Dialog progressDialog) {
        this.activity = activity;
        this.result = result;
        this.shareName = TextUtil.nonNullOrDefault(shareName, "", true);
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        if (ResultCode.MRET_SUCCESS == result) {
            activity.dismissRequestDialog();
            // The progress dialog is dismissed only in this branch, so it stays open after a
            // failure.
            if (progressDialog != null) progressDialog.dismiss();

            activity.changed = true;
            activity.setResult(1);
            activity.searching = false;
            Resources res = activity.getResources();
            activity.showAlert(res.getString(R.string.status_success), 
                    res.getString(R.string.addshare_success_msg_f, shareName, activity.sharePath), 
                    Toast.LENGTH_SHORT, true);
        } else {
            activity.dismissRequestDialog();
            activity.searching = false;
            Resources res = activity.getResources();
            // A cancel gets only a long toast. A missing peer gets the not-connected alert, and
            // any other code gets the generic share-add failure alert.
            if (ResultCode.MRET_ERR_CANCELED == result) {
                Toast.makeText(activity, res.getString(R.string.addshare_cancel_msg), Toast.LENGTH_LONG).show();
            } else {
                if (ResultCode.MRET_ERR_PEER_NOT_FOUND == result) {
                    activity.showAlert(res.getString(R.string.status_fail), 
                            res.getString(R.string.device_notconnected_msg), 
                            Toast.LENGTH_SHORT, true);
                } else {
                    activity.showAlert(res.getString(R.string.status_fail), 
                            res.getString(R.string.addshare_fail_msg), 
                            Toast.LENGTH_SHORT, true);
                }
            }
        }
    }
}
