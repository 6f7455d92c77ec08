/*
 * Runnable that settles an existing-folder collision for a FolderTransferTask. Without a context,
 * it marks the pending transfer record as already existing and releases the waiter on waitLock
 * itself. Otherwise it shows a non-cancelable collision dialog, and its three listeners answer and
 * release the waiter instead. The dialog is kept in owner.currentDialog.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.WaitSendInfo;

//class declaration
class DirExistDialogTask implements Runnable 
{
	final FolderTransferTask owner;
	
	//dirExist information flag
	private final boolean showNotice;
	
	//class constructor
	DirExistDialogTask(FolderTransferTask owner, boolean show) 
	{
		super();
		this.owner = owner;
		this.showNotice = show;
	}
	
	//run task implementation
	@Override
	public void run() 
	{
		// no context to show a dialog on: mark the record and go on
		if(this.owner.getHost().getContext() == null) 
		{
			WaitSendInfo info = DownloadManager.getInstance().newRecord();
			// Load, check and save run under dbLock so that the status test and the write are not
			// split by another writer holding the same lock; only a record still PENDING is
			// changed, so a result already set stands.
			synchronized(owner.dbLock) 
			{
				if((ResultCode.MRET_SUCCESS == 
					DownloadManager.getInstance().loadRecord((short)owner.taskId, info)) && 
					(ResultCode.MRET_PENDING == info.getLastResult())) 
				{
					info.setLastResult(ResultCode.MRET_ERR_EXIST_ALREADY);
					DownloadManager.getInstance().saveRecord(info);
				}
			}
			
			synchronized(owner.waitLock) 
			{
				owner.waiting = false;
				owner.waitLock.notify();
			}
		}
		
		// ask the user
		else 
		{
			final FileCollisionDialog filecollision_dlg = new FileCollisionDialog(owner.getHost().getContext());
			this.owner.currentDialog = filecollision_dlg;
			this.owner.showNotification(this.owner.getHost().getContext(), 
					this.owner.getHost().getContext(), 
					this.owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_dir_exist),
					owner.dirName,
					showNotice);
			
			// The skip button is labelled cancel and wired to DirExistCancelListener, which takes
			// this task so it can reach owner.
			filecollision_dlg
				.setTitleResId(R.string.notify)
				.setMessage(this.owner.getHost().getContext().getResources().getString(R.string.fileexistalready_msg_f, owner.dirName))
				.setCancelableOption(false)
				.setDismissCallback(this.owner.dismissCallback)
				.setOverwriteListener(new AcceptDialogListener(this.owner))
				.setRenameListener(new DeclineDialogListener(this.owner))
				.setSkipText(R.string.cancel)
				.setSkipListener(new DirExistCancelListener(this))
				.show();
		}
	}
}
