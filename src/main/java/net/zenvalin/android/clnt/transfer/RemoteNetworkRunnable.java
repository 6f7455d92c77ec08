/*
 * Runnable that asks whether to go on while the remote device is on a mobile network. Without a
 * context, it marks a still-pending transfer record with the mobile-network error under dbLock and
 * releases the waiter itself. With a context, it resets dialogAnswered, posts a notification and
 * shows a cancelable input dialog with its input hidden; the dialog's OK and cancel listeners
 * record the answer and release the waiter.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.CommonInputDialog;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.WaitSendInfo;

class RemoteNetworkRunnable implements Runnable 
{
	final FolderTransferTask owner;
	
	//show notice boolean
	private final boolean showNotice;
	
	//class constructor
	RemoteNetworkRunnable(FolderTransferTask owner, boolean shown) 
	{
		super();
		this.owner = owner;
		this.showNotice = shown;
	}
	
	/*
	 * Asks whether to go on while the remote device is on a mobile network
	 */
	@Override
	public void run()
	{
		// no context to show a dialog on: mark the record and go on
		if(this.owner.getHost().getContext() == null) 
		{
			WaitSendInfo info = DownloadManager.getInstance().newRecord();
			
			synchronized(this.owner.dbLock) 
			{
				ResultCode res = DownloadManager.getInstance().loadRecord((short)owner.taskId, info);
				
				if((ResultCode.MRET_SUCCESS == res) && (ResultCode.MRET_PENDING == info.getLastResult())) 
				{
					info.setLastResult(ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK);
					DownloadManager.getInstance().saveRecord(info);
				}
			}
			
			//wait lock
			synchronized(owner.waitLock) 
			{
				owner.waiting = false;
				owner.waitLock.notify();
			}
		}
		
		// ask the user
		else 
		{
			// Reset before showing, so dialogAnswered becomes true here only through the OK or
			// cancel listener.
			owner.dialogAnswered = false;

			final CommonInputDialog dialog = new CommonInputDialog(owner.getHost().getContext());
			
			
			owner.showNotification(this.owner.getHost().getContext(),
					this.owner.getHost().getContext(),
					this.owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_remote_device_on_mobilenetwork),
					owner.dirName,
					showNotice);
			
			dialog.setTitle(R.string.notify);
			dialog.setMessage(this.owner.getHost().getContext().getResources().getString(R.string.zenvalin_noti_remote_device_on_mobilenetwork));
			// Unlike the collision dialogs, this one can be canceled by back or by a touch outside
			// it; then neither button listener runs and only owner.dismissListener is called.
			dialog.setInputHidden(true).setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnDismissListener(owner.dismissListener);
			dialog.setLeftText(this.owner.getHost().getContext().getResources().getString(R.string.ok));
			dialog.setLeftListener(new MobileNetOkListener(this, dialog));
			dialog.setRightText(this.owner.getHost().getContext().getResources().getString(R.string.cancel));
			dialog.setRightListener(new MobileNetCancelListener(this, dialog));
			dialog.show();
		}
	}
}
