package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;

class ErrorRetryListener implements DialogInterface.OnClickListener
{
	final TransferAlertRunnable parent;
	
	ErrorRetryListener( TransferAlertRunnable parent )
	{
		this.parent = parent;
	}
	
	/**
	 * Resets attempts; a non-zero taskId is re-added to pending and flagged needsRetry.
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
    	// The short cast keeps the low 16 bits of taskId; 70000 becomes 4464.
    	DownloadManager.getInstance().setShortResult( (short)parent.task.taskId, ResultCode.MRET_PENDING );
    	DownloadManager.getInstance().setShortFlag( (short)parent.task.taskId, false, false );
    	//restart transfer task
    	parent.task.restart();
	}
}
