package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

/** responds to retry event */
class CancelRetryListener implements DialogInterface.OnClickListener
{
	final CancelResultRunnable parent;
	
	CancelRetryListener( CancelResultRunnable parent )
	{
		this.parent = parent;
	}
	
	/**
	 * attempts resets to zero so the restart counts from scratch. A taskId of 0 is never added to
	 * the pending list.
	 */
	@Override
	public void onClick( DialogInterface dialog, int item )
	{
		//treat this as a restart
    	parent.task.attempts = 0;
    	//on pending status has been saved, release resubmission
    	if ( parent.task.taskId != 0 )
    	{
    		//add to pending
    		DownloadManager.getInstance().addPendingId( parent.task.taskId );
    		parent.task.needsRetry = true;
    	}
    	parent.task.restarted = true;
    	// The id is cast to short, which keeps only the low 16 bits; 70000 becomes 4464.
    	DownloadManager.getInstance().setShortResult( (short)parent.task.taskId, ResultCode.MRET_PENDING );
    	DownloadManager.getInstance().setShortFlag( (short)parent.task.taskId, false, false );
    	//restart transfer task
    	parent.task.restart();
	}
}
