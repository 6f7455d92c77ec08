/*
 * The result is read only after the request dialog has closed. ResultCode.fromCode maps the
 * numeric code, and only MRET_SUCCESS skips the alert. The message goes through Html.fromHtml, and
 * OK just closes the alert.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.response.BaseResponse;

/**
 * Closes the request dialog, then reports a failed response from fileListLauncher.
 */
class ImageOpenListener implements Runnable {
	final SFLLocalFSSearchResultActivity activity;
	
	ImageOpenListener(final SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}

    @Override
    public void run() {
        this.activity.dismissRequestDialog();

        BaseResponse res1 = this.activity.fileListLauncher.getResult();
        // res1 is used without a null check, so getResult must return a response by the time this
        // runs.
        if (ResultCode.MRET_SUCCESS != ResultCode.fromCode(res1.getResCode())) {
            Resources aRes = this.activity.getResources();

            AlertDialog.Builder db = new AlertDialog.Builder(this.activity).
                setTitle(R.string.notify).
                setMessage(Html.fromHtml(aRes.getString(R.string.goto_fail_msg))).
                setPositiveButton(R.string.ok, null);
            db.show();
        }

        return;
    }

}
