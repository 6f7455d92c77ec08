package net.zenvalin.android.clnt.transfer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.archive.ResultCode;
import net.zenvalin.android.client.view.SFLSubJobHistoryActivity;

/** responds to details event */
class ErrorDetailsListener implements DialogInterface.OnClickListener
{
	final TransferDoneRunnable parent;
	
	ErrorDetailsListener( TransferDoneRunnable parent )
	{
		this.parent = parent;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int item )
	{
		// The context is read again at click time; if it is null, nothing is opened.
		Context dispContext = parent.task.getHost().getContext();
		// show popup of file transfer history
		if ( dispContext != null )
		{
			try
			{
				// TASKID is passed as a Short, the same 16-bit form used with DownloadManager.
				// FILTER restricts the history to the MRET_ERR code.
				Intent intent = new Intent( dispContext, SFLSubJobHistoryActivity.class );
				//add parameters the user entered
				intent.putExtra( "TASKID", new Short( (short)parent.task.taskId ) );
				//filter by error
				intent.putExtra( "FILTER", ResultCode.MRET_ERR.getCode() );
				//start activity
	    		dispContext.startActivity( intent );
			}
			catch( Exception e )
			{
				// A failed start is printed, not rethrown, so the click never throws out of the
				// listener.
				e.printStackTrace();
			}
		}
	}
}
