package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;

class TransferAlertRunnable implements Runnable
{
	final FolderTransferTask task;
	
	/** download or upload error code */
	private final ResultCode code;
	/** name only of source file or directory */
	private final String name;
	/** allow this download task to be restarted */
	private final boolean retryable;
	/** optional detail message to display to the user */
	private String detail;

	
	/**
	 * errorDetail is taken at construction, so later changes on the task don't alter this alert.
	 */
	TransferAlertRunnable( FolderTransferTask task, ResultCode code, String name, boolean retryable )
	{
		this.task = task;
		//save parameters
		this.code = code;
		this.name = name;
		this.retryable = retryable;
		//get error detail message if needed
		detail = task.errorDetail;
	}
	
	@Override
	public void run()
	{
		//check whether we can still communicate with caller
		if ( task.getHost().getContext() != null )
		{
			// show popup of transfer error
			String detailMessage = task.errorMessage( code, name, detail );
			//throw away alert, if not properly shut down
			if ( (task.alertDialog != null) &&
				 (task.alertDialog.isShowing()) )
			{
				// A previous alert still showing is dismissed, so only one error alert stays open.
				task.alertDialog.dismiss();
			}
			task.showNotification( task.getHost().getContext(),
					   task.getHost().getContext(),
					   task.getHost().getContext().getResources().getString( (ResultCode.MRET_ERR_CANCELED == code)? R.string.transfercancel:R.string.transferfail ),
					   detailMessage, true );
			// The shown dialog is stored in task.alertDialog so the next alert can dismiss it.
			AlertDialog.Builder alert = new AlertDialog.Builder( task.getHost().getContext() )
	    	.setPositiveButton( R.string.ok, null )
	    	.setTitle( (ResultCode.MRET_ERR_CANCELED != code)? R.string.transferfail:R.string.transfercancel )
	    	.setMessage( detailMessage );
	    	// The retry button appears only for retryable errors.
	    	if ( retryable )
	    	{
	    		alert.setNeutralButton( R.string.retry, new ErrorRetryListener( this ) );
	    	}
	    		
	    	//display the alert box
	    	task.alertDialog = alert.show();
		}
	}
}
