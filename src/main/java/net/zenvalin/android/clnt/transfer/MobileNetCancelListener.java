/*
 * Cancel button of the mobile-network dialog from RemoteNetworkRunnable. It dismisses the dialog,
 * records an answered refusal in dialogAnswered and mobileNetOk, then clears waiting and notifies
 * waitLock to wake the waiting thread.
 */
package net.zenvalin.android.clnt.transfer;

import android.view.View;

import net.zenvalin.android.client.common.CommonInputDialog;

//class declaration
class MobileNetCancelListener implements View.OnClickListener 
{
	final RemoteNetworkRunnable task;
	private final CommonInputDialog dialog;
	
	//class constructor
	MobileNetCancelListener(RemoteNetworkRunnable task, CommonInputDialog dialog) 
	{
		super();
		this.task = task;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view)
	{
		dialog.dismiss();//dismiss dialog
		
		this.task.owner.dialogAnswered = true;
		this.task.owner.mobileNetOk = false;
		
		synchronized(this.task.owner.waitLock) 
		{
			task.owner.waiting = false;
			task.owner.waitLock.notify();
		}
	}
}
