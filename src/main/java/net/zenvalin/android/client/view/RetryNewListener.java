/*
 * Dialog handler for retry-new. It rebuilds a single-file transfer for the stored record, resets
 * its offset to 0 so the transfer starts over, marks the record unpaused and pending, saves it,
 * refreshes the list and starts the transfer. Only single-item GET, PUT, CP and MV commands are
 * accepted; any other command, or a failed save, ends in the retry failure alert.
 * RecvMsgClickListener also calls onClick directly with a null dialog, which works because the
 * dialog argument is never read.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.transfer.TransferTask;
import net.zenvalin.android.clnt.transfer.AbstractTransferTask;
import net.zenvalin.store.WaitSendInfo;

class RetryNewListener implements DialogInterface.OnClickListener 
{
	final SFLRecvMsgListActivity activity ;
	WaitSendInfo task ;
	
	boolean busy ;
	
	RetryNewListener(SFLRecvMsgListActivity activity, WaitSendInfo task)
	{
		this.activity = activity ;
		this.task = null ;
		
		busy = false ;
		
		this.task = task ;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// With a null record every click is ignored.
		if (null == task)
		{
			return ;
		}
		
		if (busy)
		{
			return ;
		}

		// Blocks re-entrant clicks until this attempt ends; both exits clear it.
		busy = true ;
		
		do 
		{
			short fileId = task.getFileId() ;
			
			TransferCommand cmd = new TransferCommand() ;
			cmd.parseLine(task.getFileName()) ;					
			
			boolean isDirOrMultiOrList = cmd.isDirOrMultiOrList() ;
			AbstractTransferTask transferTask = null ;
			if (CommandType.GET == cmd.getType())
			{
				if (!isDirOrMultiOrList)
				{
					// Built with true, false, where RetryContinueListener passes true, true.
					transferTask = new TransferTask(activity.getApp(), (short)fileId, true, false) ;
				}
			}
			
			// PUT opens a new if, so for a GET the else branch tests CP or MV, fails, and keeps
			// the GET task already built.
			if (CommandType.PUT == cmd.getType())
			{
				if (!isDirOrMultiOrList)
				{
					transferTask = new TransferTask(activity.getApp(), (short)fileId, true, false) ;
				}
			}
			else
			if (!isDirOrMultiOrList && ((CommandType.CP == cmd.getType())
					|| (CommandType.MV == cmd.getType())))
			{
				transferTask = new TransferTask(activity.getApp(), (short)fileId, true, false) ;
			}
											
			if (null == transferTask)
			{
				break ;
			}
			
			// transferTask is non-null only for single items, so this test always passes and the
			// offset is always reset to 0.
			if (!isDirOrMultiOrList)
			{
				task.setOffset(0) ;
			}
			
			task.setPaused(false) ;
			task.setLastResult(ResultCode.MRET_PENDING) ;
			if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().saveRecord(task))
			{
				break ;
			}
			
			// Refreshed after the save, so the row shows the pending state before requestUpload
			// starts the transfer.
			activity.adapter.notifyDataSetChanged() ;

			transferTask.requestUpload() ;							

			busy = false ;
			return ;
		} 
		while (false);
		
		new AlertDialog.Builder(activity)
			.setTitle(R.string.notify)
			.setMessage(Html.fromHtml(activity.getResources().getString(R.string.retry_fail_msg)))
			.setPositiveButton(R.string.ok, null)
			.show() ;								
		
		busy = false ;
	}
}
