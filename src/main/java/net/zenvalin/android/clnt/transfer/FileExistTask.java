/*
 * Runnable that settles an existing-file collision for a FolderTransferTask. With no context, it
 * writes an already-exists status into the message info for owner.taskId and transferSub, raises
 * the short stats and the owner's counters under dbLock, clears lastMessage and releases the
 * waiter on waitLock. With a context, it first marks the info PENDING, then shows a non-cancelable
 * dialog whose confirm, skip-record and skip listeners answer.
 */
package net.zenvalin.android.clnt.transfer;

import java.util.Calendar;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.TransferStats;

//class declaration
class FileExistTask implements Runnable 
{
	final FolderTransferTask owner;
	
	//flag declaration
	private final boolean showNotice;
	
	//class constructor
	FileExistTask(FolderTransferTask owner, boolean show) 
	{
		super();
		this.owner = owner;
		this.showNotice = show;
	}
	
	@Override
	public void run() 
	{
		MessageInfo msgInfo = DownloadManager.getInstance().newInfo();
		// no context to show a dialog on: record the file as existing and go on
		if(this.owner.getHost().getContext() == null) 
		{
			// loadInfo takes the int taskId with transferSub; the writes below narrow
			// taskId to short.
			ResultCode res = DownloadManager.getInstance().loadInfo(this.owner.taskId,
					this.owner.transferSub, msgInfo);
			
			if(ResultCode.MRET_SUCCESS == res) 
			{
				TransferStats stats = new TransferStats();
				String nowLabel = TextUtil.formatCalendar((Calendar) null);
				
				msgInfo.setLabel(nowLabel);
				msgInfo.setStatus(ResultCode.MRET_ERR_EXIST_ALREADY);
				
				DownloadManager.getInstance().saveInfo((short)this.owner.taskId, msgInfo, true);
				
				synchronized(owner.dbLock) 
				{
					if(ResultCode.MRET_SUCCESS == DownloadManager.getInstance().getShortStats((short)this.owner.taskId, stats)) 
					{
						// hasCounted stays false until setShortFlag succeeds, so the flag is set
						// at most once per owner but is tried again on later calls if it failed.
						if(!this.owner.hasCounted) 
						{
							if(ResultCode.MRET_SUCCESS == DownloadManager.getInstance().setShortFlag((short) this.owner.taskId, true, false)) 
							{
								this.owner.hasCounted = true;
							}
						}
						
						this.owner.sentCount++;
						this.owner.totalCount++;
						
						// Each counter here rises by one except the second, which rises only when
						// the file has bytes: with endTime 4 and getTotalBytes() 0 it stays 4, and
						// with 2048 bytes it becomes 5. errorCount and totalSize are written back
						// unchanged.
						DownloadManager.getInstance().updateShortStats((short)this.owner.taskId,
								(stats.startTime + 1), 
								(stats.endTime + ((msgInfo.getTotalBytes() > 0L) ? 1 : 0)),
								(stats.count + 1), 
								stats.errorCount, 
								false, 
								stats.totalSize);
					}
				}
			}
			// This is cleared even when loadInfo failed, since it sits outside the success check.
			this.owner.lastMessage = "";
			
			synchronized(owner.waitLock) 
			{
				owner.waiting = false;
				owner.waitLock.notify();
			}
		}
		
		// ask the user
		else 
		{
			if(ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadInfo(this.owner.taskId,
					this.owner.transferSub, msgInfo)) 
			{
				msgInfo.setLabel(TextUtil.formatCalendar((Calendar) null));
				// The info is marked PENDING before the dialog is shown; if loadInfo fails, the
				// dialog still appears with no status written.
				msgInfo.setStatus(ResultCode.MRET_PENDING);
				
				DownloadManager.getInstance().saveInfo((short)this.owner.taskId, msgInfo, false);
			}
			
			final FileCollisionDialog filecollision_dlg = new FileCollisionDialog(this.owner.getHost().getContext());
			
			this.owner.currentDialog = filecollision_dlg;
			
			String msg = this.owner.getHost().getContext().getResources().getString(R.string.fileexistalready_msg_f, this.owner.fileName);
			
			this.owner.showNotification(this.owner.getHost().getContext(), 
					this.owner.getHost().getContext(), 
					this.owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_file_exist),
					this.owner.fileName,
					showNotice);

			filecollision_dlg
				.setTitleResId(R.string.notify)
				.setDismissCallback(this.owner.fileDismissCallback)
				.setMessage(msg)
				.setCancelableOption(false)
				.setOverwriteListener(new ConfirmRecordListener(this.owner))
				.setRenameListener(new SkipRecordListener(this.owner))//rename
				.setSkipText(R.string.skip)
				.setSkipListener(new FileExistSkipListener(this))//skip
				.show();
		}
	}
}
