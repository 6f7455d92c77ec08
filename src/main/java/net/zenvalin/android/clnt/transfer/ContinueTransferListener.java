/*
 * On the first click, sets the owner to accept the current collision, optionally for all later
 * ones with the directory dialog set to overwrite, then wakes the thread waiting on waitLock.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;
import net.zenvalin.android.client.common.FileCollisionDialog;

class ContinueTransferListener implements DialogInterface.OnClickListener
{
	final ExtractTaskAction owner;
	ContinueTransferListener(ExtractTaskAction owner)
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
				owner.acceptAll=true;
				owner.rejectAll=false;
				owner.cancelAll=false;
				if (owner.dirExistsDialog!=null) owner.dirExistsDialog.clickOverwrite();
			}
			owner.acceptCurrent=true;
			owner.rejectCurrent=false;
			synchronized (owner.waitLock)
			{
				owner.waitFlag=false;
				owner.waitLock.notify();
			}
		}
	}
}
