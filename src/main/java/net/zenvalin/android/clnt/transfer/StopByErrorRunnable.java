/*
 * Tells the user that a folder transfer stopped on an error, both as a notification and as an
 * alert with only an OK button and the same message. Nothing is shown when the host has no
 * context.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

class StopByErrorRunnable implements Runnable
{
	final FolderTransferTask task;
	
	StopByErrorRunnable( FolderTransferTask task )
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		//check whether we can still communicate with caller
		if ( task.getHost().getContext() != null )
		{
			// show stopped by error message
			String errorName = task.srcName.isEmpty()?
								task.dstName:
								(task.dstName.isEmpty()?
								 task.srcName:
								 TextUtil.parentPath( task.filePath ) );
			// errorName is dstName when srcName is empty, srcName when only dstName is empty, and
			// the parent of filePath when both names are set.
			String stopMessage = task.getHost().getContext().getResources().getString( R.string.transferstopbyerror_msg_f, errorName );
			task.showNotification( task.getHost().getContext(),
					   task.getHost().getContext(),
					   task.getHost().getContext().getResources().getString( R.string.transferfail ),
					   stopMessage, true );
			AlertDialog.Builder alert = new AlertDialog.Builder( task.getHost().getContext() )
	    	.setTitle( R.string.transferfail )
	    	.setMessage( stopMessage )
	    	.setPositiveButton( R.string.ok, null );
	    	
	    	//display the alert box
	    	alert.show();
		}
	}
}
