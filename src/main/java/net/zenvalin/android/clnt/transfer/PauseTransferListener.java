/*
 * On the first click, sets the owner to reject the current collision, optionally for all later
 * ones with the directory dialog set to rename, then wakes the thread waiting on waitLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;
import net.zenvalin.android.client.common.FileCollisionDialog;

class PauseTransferListener implements DialogInterface.OnClickListener
{
	final ExtractTaskAction owner;
	PauseTransferListener(ExtractTaskAction owner)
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
			owner.rejectCurrent=true;
			owner.acceptCurrent=false;
			synchronized (owner.waitLock)
			{
				owner.waitFlag=false;
				owner.waitLock.notify();
			}
		}
	}
	
}
