package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * Shows a failure alert naming the source file.
 */
class FailMessageRunnable implements Runnable
{
	final FolderTransferTask task;
	/** name of source file or directory */
	String fileName;

	/**
	 * Constructor
	 */
	FailMessageRunnable( FolderTransferTask task )
	{
		//save parameters
		this.task = task;
		// Taken at construction, so later changes to the task's fileName don't change the message.
		fileName = task.fileName;
	}
	
	@Override
	public void run()
	{
		//check whether we can still communicate with caller
		if ( task.getHost().getContext() != null )
		{
			// show user the failure message
			String detailMessage = task.getHost().getContext().getResources().getString(R.string.transferfail_msg_f, fileName );
			task.showNotification( task.getHost().getContext(),
					   task.getHost().getContext(),
					   task.getHost().getContext().getResources().getString( R.string.transferfail ),
					   detailMessage, true );
			AlertDialog.Builder alert = new AlertDialog.Builder( task.getHost().getContext() )
	    	.setTitle( R.string.transferfail )
	    	.setMessage( detailMessage )
	    	.setPositiveButton( R.string.ok, null );
	    	
	    	//display the alert box
	    	alert.show();
		}

	}

}
