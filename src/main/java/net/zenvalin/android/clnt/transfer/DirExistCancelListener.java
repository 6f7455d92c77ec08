/*
 * Handles the cancel button of the folder-collision dialog built by DirExistDialogTask. When the
 * owner's taskId is positive, it stores skip as the standing choice if the all-the-same box is
 * ticked, then marks a still-pending transfer record as canceled. The finally block always clears
 * owner.waiting and notifies waitLock, so the thread waiting there is released even if a step
 * throws.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.store.WaitSendInfo;

//class declaration
class DirExistCancelListener implements DialogInterface.OnClickListener
{
	final DirExistDialogTask task;
	int sessionId;
	
	//class constructor
	DirExistCancelListener(DirExistDialogTask task) 
	{
		super();
		this.task = task;
		// The id is copied once, at construction; a taskId of zero or below skips all record work
		// in onClick.
		this.sessionId = task.owner.taskId;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		try 
		{
			WaitSendInfo info = DownloadManager.getInstance().newRecord();
			//only for a valid transfer id
			if(this.sessionId > 0)
			{
				FileCollisionDialog dlg = (FileCollisionDialog) dialog;
				
				//checkbox clicked case
				if(dlg.isAllTheSameChecked())
				{
					this.task.owner.overwrite = false;
					this.task.owner.rename = false;
					this.task.owner.skip = true;
					
					if(this.task.owner.dirExistDialog != null) 
					{
						this.task.owner.dirExistDialog.clickSkip();
					}
				}
				
				//get transfer info
				synchronized(this.task.owner.dbLock) 
				{
					if((ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short)this.sessionId, info)) && 
						(ResultCode.MRET_PENDING == info.getLastResult())) 
					{
						info.setLastResult(ResultCode.MRET_ERR_CANCELED);
						DownloadManager.getInstance().saveRecord(info);
					}
				}
			}
		}
		finally 
		{
			synchronized(this.task.owner.waitLock) 
			{
				this.task.owner.waiting = false;
				this.task.owner.waitLock.notify();
			}
		}
	}
}
