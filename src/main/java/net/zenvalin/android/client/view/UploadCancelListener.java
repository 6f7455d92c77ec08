/*
 * Cancels a FileUploadTask when its progress dialog is cancelled.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;

import net.zenvalin.android.clnt.R;

class UploadCancelListener implements
	DialogInterface.OnCancelListener
{
	final FileUploadTask task;
	
	UploadCancelListener(final FileUploadTask task)
	{
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dlgInt) 
	{
		// cancel(true) also interrupts the background thread. If the task has not finished, the
		// title changes to canceling and a request dialog is shown, which onUploadCancelled later
		// dismisses.
		task.cancel(true);
		if(AsyncTask.Status.FINISHED != task.getStatus())
		{
			Resources res = task.activity.getResources();
			if(null != res)
				task.activity.setProgressTitle(R.string.canceling);
			task.activity.showRequestDialog(0L);
		}
		
	}

}
