/*
 * On the first click, switches the owner to reject-all with the directory dialog set to rename
 * when "all the same" is checked, then wakes the waiter. The acceptCurrent and rejectCurrent flags
 * are left unchanged.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;
import net.zenvalin.android.client.common.FileCollisionDialog;

class RetryTransferListener implements DialogInterface.OnClickListener
{
	final ExtractTaskAction owner;
	RetryTransferListener(ExtractTaskAction owner)
	{
		this.owner=owner;
		clicked=false;
	}
	boolean clicked=false;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (!clicked)
		{
			clicked=true;
			if (((FileCollisionDialog)dialog).isAllTheSameChecked())
			{
				owner.acceptAll=false;
				owner.rejectAll=true;
				owner.cancelAll=false;
				if (owner.dirExistsDialog!=null) owner.dirExistsDialog.clickRename();
			}	
			synchronized (owner.waitLock)
			{
				owner.waitFlag=false;
				owner.waitLock.notify();
			}
		}
	}
}
