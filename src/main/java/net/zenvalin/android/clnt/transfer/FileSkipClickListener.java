package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

/**
 * Skip button of the dialog for an existing file of a batch transfer: neither overwrite nor a new
 * name is taken, and with "all the same" every later existing file is skipped too. The waiting
 * transfer is always woken.
 */
class FileSkipClickListener implements DialogInterface.OnClickListener
{
	final FileExistsSkipRunnable owner;
	boolean clicked = false;

	FileSkipClickListener(FileExistsSkipRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (clicked)
		{
			return;
		}
		clicked = true;
		try
		{
			if (((FileCollisionDialog) dialog).isAllTheSameChecked())
			{
				owner.host.acceptAll = false;
				owner.host.rejectAll = false;
				owner.host.cancelAll = true;
				if (owner.host.dirExistsDialog != null)
				{
					owner.host.dirExistsDialog.clickSkip();
				}
			}
			owner.host.acceptCurrent = false;
			owner.host.rejectCurrent = false;
		}
		finally
		{
			synchronized (owner.host.waitLock)
			{
				owner.host.waitFlag = false;
				owner.host.waitLock.notify();
			}
		}
	}
}
