package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import net.zenvalin.android.clnt.R;

/**
 * Shows the cancel alert for a transfer, with a retry button.
 */
class TransferCancelledRunnable implements Runnable
{
	final FolderTransferTask task;
	
	/** source name of transfer */
	private final String srcName;
	/** name of source partial list file or empty string */
	private final String listName;
	/** amount of files in list file */
	private final int count;

	/**
	 * Constructor
	 * @param srcName - source name of transfer
	 * @param listName - name of source partial list file or empty string
	 * @param count - amount of files in list file
	 */
	TransferCancelledRunnable( FolderTransferTask task, String srcName, String listName, int count )
	{
		this.task = task;
		//save parameters
		this.srcName = srcName;
		this.listName = listName;
		this.count = count;
	}
	
	@Override
	public void run()
	{
		//check whether we can still communicate with caller
		if ( task.getHost().getContext() != null )
		{
			//append list file name to display if needed
			String sName = srcName;
			if ( !listName.isEmpty() )
			{
				// A list count of n is shown as n - 1 when positive; 0 stays 0. Example: 3 gives
				// 2.
				sName = task.getHost().getContext().getResources().
						 getString( R.string.multifile_msg_f, listName, Integer.valueOf( (count > 0)?count - 1:count ) );
			}
			// show user the cancel message
			String detailMessage = task.getHost().getContext().getResources().
			getString( R.string.transfercancel_msg_f, sName );
			task.showNotification( task.getHost().getContext(),
					   task.getHost().getContext(),
					   task.getHost().getContext().getResources().getString( R.string.transfercancel ),
					   detailMessage, true );
			// Retry goes through CancelledRetryListener, which restarts the task.
			AlertDialog.Builder alert = new AlertDialog.Builder( task.getHost().getContext() )
	    	.setTitle( R.string.transfercancel )
	    	.setMessage( detailMessage )
	    	.setPositiveButton( R.string.ok, null )
	    	.setNeutralButton( R.string.retry, new CancelledRetryListener( this ) );
	    	
	    	//display the alert box
	    	alert.show();
		}
	}
}
