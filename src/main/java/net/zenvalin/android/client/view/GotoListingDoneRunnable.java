/*
 * Completion step for the listing started by the goto-failed button in RecvMsgClickListener. It
 * closes the request dialog, then finishes the activity on MRET_SUCCESS or shows the goto failure
 * alert. Unlike FileCallbackRunnable, it leaves the TaskHolder task alone.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.response.BaseResponse;

class GotoListingDoneRunnable
	implements Runnable
{
	final RecvMsgClickListener owner ;

	GotoListingDoneRunnable(RecvMsgClickListener owner)
	{
		this.owner = owner ;
	}
	
	@Override
	public void run()
	{
		owner.activity.dismissRequestDialog() ;
		
		BaseResponse response = owner.activity.msgLoader.getResult() ;
		
		ResultCode result = ResultCode.fromCode(response.getResCode()) ;
		if (ResultCode.MRET_SUCCESS != result)
		{
			new AlertDialog.Builder(owner.activity)
				.setTitle(R.string.notify)
				.setMessage(Html.fromHtml(owner.activity.getResources().getString(R.string.goto_fail_msg)))
				.setPositiveButton(R.string.ok, null)
				.show() ;
		}
		else
		{
			owner.activity.finish() ;
		}		
	}
}
