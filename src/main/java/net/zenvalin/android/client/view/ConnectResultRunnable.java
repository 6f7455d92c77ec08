/*
 * Completion callback that refreshHelper.startListing runs for a favorite: it ends the FGWORK page
 * load on the owning activity, then shows a notice dialog when the helper's last result is not
 * MRET_SUCCESS.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.response.BaseResponse;

class ConnectResultRunnable implements Runnable{
    final UserDevChildClickListener owner;

	ConnectResultRunnable(UserDevChildClickListener ownerParam) {
		this.owner = ownerParam;
	}

	@Override
	public void run() {
		// This runs before the result check, so the load ends on success and on failure alike.
		this.owner.owner.activity.onPageLoadDone(WorkType.FGWORK);
		BaseResponse result = this.owner.owner.activity.refreshHelper
				.getResult();
		// The null listener leaves the OK button to just dismiss the dialog.
		if( ResultCode.MRET_SUCCESS != ResultCode.fromCode(result.getResCode()) ){
			new AlertDialog.Builder(this.owner.owner.activity)
				.setTitle(R.string.notify)
				.setMessage(Html.fromHtml(this.owner.owner.activity.getResources().getString(R.string.goto_fail_msg)))
				.setPositiveButton(
					R.string.ok, null).show();
		}
	}
}
