/*
 * Runs on the UI thread with one fetch result for the pick user activity. On success it toggles
 * the help and prompt texts and hands the page to userAdapter; otherwise it shows a cancel toast
 * or a failure alert. The request dialog is dismissed and the searching flag cleared in every
 * case.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.zenvalin.android.clnt.R;
import app.archive.ResultCode;

/**
 * Shows the fetched user list or the error on the pick user activity
 */
class ShareListUpdater implements Runnable {
    private int offset = 0;
    private int limit = 0;
    private int count = 0;

    private ResultCode result = ResultCode.MRET_SUCCESS;

    private List users = null;

    ShareListUpdater(SFLPickUserActivity rootAct, ResultCode res, int offsetP, int limitP, int countP, List users2) {
        activity = rootAct;
        result = res;
        offset = offsetP;
        limit = limitP;
        count = countP;
        users = users2;
    }

    @Override
    public void run() {
        // ResultCode values are compared by identity, as enum constants.
        if (ResultCode.MRET_SUCCESS == result) {
            final TextView currHelpText = (TextView) activity.findViewById(R.id.shareadd_helptext);
            final TextView promptText = (TextView) activity.findViewById(R.id.shareadd_addhelptext);


            // The help text appears only with no results and fewer than 2 typed characters. For
            // example, "a" with count 0 shows the help, while "ab" with count 0 shows the prompt.
            if (count <= 0 && activity.queryKeywordEdit.getText().toString().length() < 2) {
                currHelpText.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.GONE);
            } else {
                currHelpText.setVisibility(View.GONE);
                promptText.setVisibility(View.VISIBLE);
            }

            // userAdapter is used only on success, with the offset, limit and count given at
            // construction.
            activity.userAdapter.updateItems(offset, limit, count, users, true);

        } else if (ResultCode.MRET_ERR_CANCELED == result) {
            final Resources rs = activity.getResources();
            Toast.makeText(activity, rs.getString(R.string.fetchsharelist_cancel_msg), Toast.LENGTH_LONG).show();
        } else if (ResultCode.MRET_ERR_PEER_NOT_FOUND == result) {
            final Resources rs = activity.getResources();
            activity.showAlert(rs.getString(R.string.status_fail), rs.getString(R.string.device_notconnected_msg), 0, true);
        } else {
            final Resources rs = activity.getResources();
            activity.showAlert(rs.getString(R.string.status_fail), rs.getString(R.string.fetchuserlist_fail_msg), 0, true);
        }

        // The list reference is dropped once it has been passed to the adapter or ignored.
        users = null;

        activity.dismissRequestDialog();
        activity.searching = false;
    }

    final SFLPickUserActivity activity;

}
