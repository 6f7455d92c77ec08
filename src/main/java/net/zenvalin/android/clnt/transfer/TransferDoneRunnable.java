package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.IoUtils;
import app.archive.Protocol;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.MediaScanQueue;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.ResultHolder;

/**
 * Shows the completion summary or failure alert, then may queue a media scan.
 */
class TransferDoneRunnable implements Runnable
{
	final FolderTransferTask task;
	
	/** source name of transfer */
	private final String name;
	/** name of source partial list file or empty string */
	private final String listName;
	/** amount of files in list file */
	private final int count;
	/** result to display */
	private final ResultHolder result;

	/** name and path of source file or directory */
	String srcPath;
	/** destination path: the new folder, or with dirMapping the folder the entries go into */
	String fileName;
	
	/**
	 * Constructor
	 * @param name - source name of transfer
	 * @param listName - name of source partial list file or empty string
	 * @param count - amount of files in list file
	 * @param result - result to display
	 */
	TransferDoneRunnable( FolderTransferTask task, String name, String listName, int count, ResultHolder result )
	{
		this.task = task;
		//save parameters
		this.name = name;
		this.listName = listName;
		// A list count of n is shown as n - 1 when positive; 0 stays 0.
		this.count = count;
		this.result = result;
		//save name and path of source file or directory
		srcPath = task.srcPath;
		// Taken at construction so the message and scan use the values from when the transfer
		// finished.
		fileName = task.fileName;
	}
	
	@Override
	public void run()
	{
		//check whether we can still communicate with caller
		if ( task.getHost().getContext() != null )
		{
			//append list file name to display if needed
			String sName = name;
			if ( !listName.isEmpty() )
			{
				// Example: count 5 gives 4 in the multifile message.
				sName = task.getHost().getContext().getResources().
						 getString( R.string.multifile_msg_f, listName, Integer.valueOf( (count > 0)?count - 1:count ) );
			}
			// notify the destination list (device key, folder shown) that the transfer completed
			task.getHost().showNotice( task.dstKey, (task.dirMapping?fileName:RecordedTransfer.folderOf( fileName )) );
			// show user the detail message
			//create additional error details message if needed
			String detailMessage;
			int messageId;
			// With files counted, success equals total minus errors minus skips: 10 total, 2
			// errors, 1 skip gives 7. Otherwise the failure message comes from result.result.
			if ( task.totalCount > 0 )
			{
				detailMessage = task.getHost().getContext().getResources().
				getString( R.string.transferdone_detail_msg_f, sName, Integer.valueOf( task.totalCount - task.errorCount - task.skipCount ), Integer.valueOf( task.skipCount ), Integer.valueOf( task.errorCount ) );
				messageId = R.string.transferdone;
			}
			else
			{
				//select the file name to display (only one should be set, but display the first available
				String errorName = task.srcName.isEmpty()?
									task.dstName:
									(task.dstName.isEmpty()?
									 task.srcName:
									 TextUtil.parentPath( task.filePath ) );
				detailMessage = task.errorMessage( result.result, errorName, task.fileName );
				messageId = R.string.transferfail;
			}
			task.showNotification( task.getHost().getContext(),
					   task.getHost().getContext(),
					   task.getHost().getContext().getResources().getString( messageId ),
					   detailMessage, true );
			AlertDialog.Builder alert = new AlertDialog.Builder( task.getHost().getContext() )
	    	.setTitle( messageId )
	    	.setMessage( detailMessage )
	    	.setPositiveButton( R.string.ok, null );
	    	
			//assign button for error details if there were errors
	    	if ( task.errorCount > 0 )
	    	{
	    		// The details button is offered only when some files failed.
	    		alert.setNeutralButton( R.string.errdetails, new ErrorDetailsListener( this ) );
	    	}

	    	//display the alert
	    	alert.show();

	    	// A media scan is queued only when the source path has no scheme.
	    	if ( task.updateMedia )
	    	{
	    		//queue a media scan for a local source
				Protocol srcProto = IoUtils.parseScheme( srcPath );
	    		if ( Protocol.NONE == srcProto )
	    		{
	    			MediaScanQueue.getInstance().enqueueCode( Integer.valueOf( task.taskId ) );
	    		}
	    		//check destination scheme
				Protocol dstProto = IoUtils.parseScheme( task.dstPath );
	    		if ( (task.commandType == CommandType.MV) &&
	                 (Protocol.NONE == dstProto) &&
	                 (dstProto == srcProto) &&
	                 fileName.startsWith( task.dstName ) )
	    		{
	    			//nothing further to do
	    		}
	    	}
		}
	}
}
