/*
 * Callback the adapter hands to fileListLauncher.startListing: it closes the request dialog and,
 * when the listing's result code maps to anything but success, shows an alert with goto_fail_msg.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.response.BaseResponse;

class ShowFailureDialogRunnable implements Runnable {
    final SearchResultListAdapter adapter;

    ShowFailureDialogRunnable(SearchResultListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.activity.dismissRequestDialog();
        BaseResponse res = adapter.activity.fileListLauncher.getResult();

        // fromCode turns the numeric code into a ResultCode for an identity comparison; the
        // message is parsed as HTML, and the OK button has no listener, so it only closes the
        // alert.
        if (ResultCode.MRET_SUCCESS != ResultCode.fromCode(res.getResCode())) {
            new AlertDialog.Builder(adapter.activity).setTitle(R.string.notify)
                    .setMessage(Html.fromHtml(adapter.activity.getResources().getString(R.string.goto_fail_msg)))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
