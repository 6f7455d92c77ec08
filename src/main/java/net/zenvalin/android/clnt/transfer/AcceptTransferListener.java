/*
 * Marks the stored transfer record for overwrite when the user accepts a file collision, and wakes
 * the thread waiting on the owner's waitLock. If "all the same" is checked, later collisions are
 * accepted too, and the directory dialog is set to overwrite.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.client.common.TransferCommand;
import app.archive.ResultCode;
import net.zenvalin.store.WaitSendInfo;

class AcceptTransferListener implements DialogInterface.OnClickListener
{
	final ExtractTaskAction owner;
	AcceptTransferListener(ExtractTaskAction owner)
	{
		this.owner=owner;
		clicked=false;
	}
	boolean clicked=false;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The clicked flag makes repeat clicks on this instance do nothing, so the record is
		// rewritten and the waiter woken at most once.
		if (!clicked)
		{
			clicked=true;
			if (owner.taskId>0)
			{
				WaitSendInfo download=DownloadManager.getInstance().newRecord();
				// Holding transferLock across loadRecord and saveRecord keeps other holders of the
				// lock from changing the record between the two calls.
				synchronized(owner.transferLock)
				{
					if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short)owner.taskId, download))
					{
						TransferCommand tCmd=new TransferCommand();
						// The stored file name is parsed as a transfer command line, set to
						// overwrite, and written back as its string form.
						tCmd.parseLine(download.getFileName());
						tCmd.setOverwrite(true);
						download.setFileName(tCmd.toString());
						DownloadManager.getInstance().saveRecord(download);
					}
				}
			}
			if (((FileCollisionDialog)dialog).isAllTheSameChecked())
			{
				owner.acceptAll=true;
				owner.rejectAll=false;
				owner.cancelAll=false;
				if (owner.dirExistsDialog!=null) owner.dirExistsDialog.clickOverwrite();
			}
			synchronized (owner.waitLock)
			{
				// Clearing waitFlag and calling notify both happen under waitLock, so a thread
				// waiting on that monitor sees the cleared flag when it wakes.
				owner.waitFlag=false;
				owner.waitLock.notify();
			}
		}
	}
}
