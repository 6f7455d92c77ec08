/*
 * Handles the end of a jump request by reading the stored response from the activity's notifier. A
 * failure code shows an alert, and success closes the screen.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.response.BaseResponse;

class GotoFailRunnable implements Runnable {
	final JobRowClickListener owner;
	GotoFailRunnable(JobRowClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.activity.dismissRequestDialog();
		
		BaseResponse resp = owner.activity
			.taskNotifier.getResult();
			
		// The raw response code is mapped to a ResultCode, so any value other than success,
		// including unknown codes, shows the failure dialog.
		if(ResultCode.MRET_SUCCESS!=ResultCode.fromCode(resp
			.getResCode())) {
			new AlertDialog.Builder(owner.activity).setTitle(R.string.notify)
				.setMessage(Html.fromHtml(owner.activity
					.getResources().getString(
					R.string.goto_fail_msg))).setPositiveButton(
				R.string.ok,null).show();
		}
		else {
			// Finishing happens only on success; on failure the user stays on this screen.
			owner.activity.finish();
		}
	}
}
