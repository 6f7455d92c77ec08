/*
 * Completion step for the listing started by FileCallback. It closes the request dialog and reads
 * the loader result. On MRET_SUCCESS it finishes the activity; otherwise it clears the TaskHolder
 * task and shows the goto failure alert.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.response.BaseResponse;

/* package private */ class FileCallbackRunnable
	implements Runnable
{
	final FileCallback owner ;

	FileCallbackRunnable(FileCallback owner)
	{
		this.owner = owner ;
	}
	
	@Override
	public void run()
	{
		owner.activity.dismissRequestDialog() ;
		
		BaseResponse response = owner.activity.msgLoader.getResult() ;
		
		ResultCode result = ResultCode.fromCode(response.getResCode()) ;
		// Any result code other than MRET_SUCCESS takes the failure path.
		if (ResultCode.MRET_SUCCESS != result)
		{
			TaskHolder.getInstance().clearTask() ;
			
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
