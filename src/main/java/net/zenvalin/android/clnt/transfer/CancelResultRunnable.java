package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

/**
 * Shows a cancel or failure alert for a result code, with a retry button.
 */
class CancelResultRunnable implements Runnable
{
	final FolderTransferTask task;
	/** cancel error code */
	private final ResultCode code;

	/**
	 * Constructor
	 * @param code
	 */
	CancelResultRunnable( FolderTransferTask task, ResultCode code )
	{
		this.task = task;
		this.code = code;
	}
	
	/**
	 * Name shown: dstName if srcName is empty, srcName if dstName is empty, otherwise the parent
	 * of filePath. The cancel title is used only for MRET_ERR_CANCELED.
	 */
	@Override
	public void run()
	{
		//check whether we can still communicate with caller
		if ( task.getHost().getContext() != null )
		{
			//select file name to display (only one should be set, but display the first available
			String errorName = task.srcName.isEmpty()?
								task.dstName:
								(task.dstName.isEmpty()?
								 task.srcName:
								 TextUtil.parentPath( task.filePath ) );
			// show user the cancel message
			String detailMessage = task.errorMessage( code, errorName, task.fileName );
			task.showNotification( task.getHost().getContext(),
					   task.getHost().getContext(),
					   task.getHost().getContext().getResources().getString( (ResultCode.MRET_ERR_CANCELED == code)?
							                                          R.string.transfercancel:
							                                          R.string.transferfail ),
					   detailMessage, true );
			// The retry button restarts the task through CancelRetryListener.
			AlertDialog.Builder alert = new AlertDialog.Builder( task.getHost().getContext() )
	    	.setTitle( (ResultCode.MRET_ERR_CANCELED != code)? R.string.transferfail:R.string.transfercancel )
	    	.setMessage( detailMessage )
	    	.setPositiveButton( R.string.ok, null )
	    	.setNeutralButton( R.string.retry, new CancelRetryListener( this ) );

	    	//display the alert box
	    	alert.show();
		}
	}
}
