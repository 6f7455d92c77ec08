/*
 * OK button of the mobile-network dialog. It dismisses the dialog, records an answered approval in
 * dialogAnswered and mobileNetOk, then clears waiting under waitLock and notifies the waiting
 * thread.
 */
package net.zenvalin.android.clnt.transfer;

import android.view.View;

import net.zenvalin.android.client.common.CommonInputDialog;

//class declaration
class MobileNetOkListener implements View.OnClickListener 
{
	final RemoteNetworkRunnable task;
	private final CommonInputDialog dialog;
	
	//class constructor
	MobileNetOkListener(RemoteNetworkRunnable task, CommonInputDialog dialog) 
	{
		super();
		this.task = task;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view)
	{
		dialog.dismiss();
		this.task.owner.dialogAnswered = true;
		this.task.owner.mobileNetOk = true;
		
		synchronized(this.task.owner.waitLock) 
		{
			task.owner.waiting = false;
			task.owner.waitLock.notify();
		}
	}
}
