package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

/**
 * Skip button of the dialog for an existing file of a folder transfer: the file is left out,
 * and with "all the same" so is every later existing file. The waiting transfer is always woken.
 */
class FileExistSkipListener implements DialogInterface.OnClickListener
{
	final FileExistTask task;
	boolean confirmed = false;

	FileExistSkipListener(FileExistTask task)
	{
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (confirmed)
		{
			return;
		}
		confirmed = true;
		try
		{
			if (((FileCollisionDialog) dialog).isAllTheSameChecked())
			{
				task.owner.overwriteMode = false;
				task.owner.skipMode = false;
				task.owner.cancelMode = true;
				if (null != task.owner.dirExistDialog)
				{
					task.owner.dirExistDialog.clickSkip();
				}
			}
			task.owner.overwriteRequested = false;
			task.owner.skipRequested = false;
		}
		finally
		{
			synchronized (task.owner.waitLock)
			{
				task.owner.waiting = false;
				task.owner.waitLock.notify();
			}
		}
	}
}
