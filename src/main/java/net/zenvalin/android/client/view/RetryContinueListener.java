/*
 * Dialog handler for retry-continue. It rebuilds a single-file transfer for the stored record
 * without resetting the record's offset, marks the record unpaused and pending, saves it,
 * refreshes the list and starts the transfer. Only single-item GET, PUT, CP and MV commands are
 * accepted; any other command, or a failed save, ends in the retry failure alert. The busy flag
 * drops re-entrant clicks while an attempt runs.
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

class RetryContinueListener implements DialogInterface.OnClickListener 
{
	final SFLRecvMsgListActivity activity ;
	/**
	 * With a null record every click is ignored.
	 */
	WaitSendInfo task ;
	
	boolean busy ;
	
	RetryContinueListener(SFLRecvMsgListActivity activity, WaitSendInfo task)
	{
		this.activity = activity ;
		this.task = null ;
		
		busy = false ;
		
		this.task = task ;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		if (null == task)
		{
			return ;
		}
		
		if (busy)
		{
			return ;
		}

		busy = true ;
		
		do 
		{
			// The record's own file id, narrowed to short, identifies the transfer to rebuild.
			short fileId = task.getFileId() ;
			
			TransferCommand cmd = new TransferCommand() ;
			cmd.parseLine(task.getFileName()) ;					
			
			boolean isDirOrMultiOrList = cmd.isDirOrMultiOrList() ;
			AbstractTransferTask transferTask = null ;
			if ((CommandType.GET == cmd.getType()))
			{
				if (!isDirOrMultiOrList)
				{
					// Built with true, true, where RetryNewListener passes true, false.
					transferTask = new TransferTask(activity.getApp(), (short)fileId, true, true) ;
				}
			}
			
			// PUT opens a new if, so for a GET the else branch tests CP or MV, fails, and leaves
			// the GET task in place. For example, a single GET keeps its task and a multi GET ends
			// with null.
			if ((CommandType.PUT == cmd.getType()))
			{
				if (!isDirOrMultiOrList)
				{
					transferTask = new TransferTask(activity.getApp(), (short)fileId, true, true) ;
				}
			}
			else
			if (!isDirOrMultiOrList && ((CommandType.CP == cmd.getType())
					|| (CommandType.MV == cmd.getType())))
			{
				transferTask = new TransferTask(activity.getApp(), (short)fileId, true, true) ;
			}
											
			if (null == transferTask)
			{
				break ;
			}
			
			// The record is saved as pending before the list refresh and requestUpload, so the row
			// shows the new state before the transfer runs.
			task.setPaused(false) ;
			task.setLastResult(ResultCode.MRET_PENDING) ;
			if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().saveRecord(task))
			{
				break ;
			}
			
			activity.adapter.notifyDataSetChanged() ;

			transferTask.requestUpload() ;							

			// busy is cleared on both exits so later clicks are accepted again.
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
